/*
 * Message with type id 59 that carries a single isolation level integer. writeFields sends the
 * type byte and the compressed value, readFields reads the value alone, and logFields adds it
 * after the inherited fields.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

public class IsolationLevelMessage extends Message
{
  private int isolationLevel;

  public IsolationLevelMessage()
  {
    super(59);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeCompressedInt(isolationLevel);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    isolationLevel = ic.readPackedInt();
  }

  public int getIsolationLevel()
  {
    return isolationLevel;
  }

  public void setIsolationLevel(int isolationLevel)
  {
    this.isolationLevel = isolationLevel;
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logInt("isolationLevel", isolationLevel);
  }
}
