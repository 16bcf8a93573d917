/*
 * Payload-free messages identified by their type byte alone, offered as shared instances for ping,
 * close, disconnect, heartbeat, commit and rollback. The private constructor means no other
 * instances can be made.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class SimpleMessage extends Message
{
  public static SimpleMessage PING = new SimpleMessage(19);
  public static SimpleMessage CLOSE = new SimpleMessage(21);
  public static SimpleMessage DISCONNECT = new SimpleMessage(24);
  public static SimpleMessage HEARTBEAT = new SimpleMessage(37);
  public static SimpleMessage COMMIT = new SimpleMessage(57);
  public static SimpleMessage ROLLBACK = new SimpleMessage(58);

  private SimpleMessage(int typeId)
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
