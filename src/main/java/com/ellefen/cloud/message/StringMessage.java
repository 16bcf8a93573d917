/*
 * A message of one string. writeFields writes the type byte and then the string, while readFields
 * reads only the string because the type byte has already been consumed. logFields adds the string
 * after the type id.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

/**
 * The type byte followed by one string.
 */
public class StringMessage extends Message
{
  private String string;

  public StringMessage(int typeId)
  {
    super(typeId);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeString(string);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    string = ic.readString();
  }

  public String getString()
  {
    return string;
  }

  public void setString(String string)
  {
    this.string = string;
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logString("string", string);
  }
}
