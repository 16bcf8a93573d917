package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * A message that is only its type byte.
 */
public class TypedMessage extends Message
{
  public TypedMessage(int typeId)
  {
    super(typeId);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
  }

  public void readFields(MessageInput ic) throws IOException
  {
  }
}
