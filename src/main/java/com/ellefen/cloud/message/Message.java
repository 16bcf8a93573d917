package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

/**
 * Base of every message. writeFields emits the type byte and the fields; readFields begins after
 * the type byte, which the reader of a stream has already consumed to pick the message.
 */
public abstract class Message
{
  protected int typeId;

  public Message(int typeId)
  {
    this.typeId = typeId;
  }

  public void write(MessageOutput oc) throws IOException
  {
    writeFields(oc);
  }

  public void read(MessageInput ic) throws IOException
  {
    readFields(ic);
  }

  public abstract void writeFields(MessageOutput oc) throws IOException;

  public abstract void readFields(MessageInput ic) throws IOException;

  public void logFields(Logger2 logger)
  {
    logger.logInt("typeId", typeId);
  }

  public int getTypeId()
  {
    return typeId;
  }
}
