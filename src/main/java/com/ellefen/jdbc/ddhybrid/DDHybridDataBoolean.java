/*
 * Reads a boolean from one raw byte: 0xFF is null, 0 is false and any other byte is true.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;

import java.io.IOException;

class DDHybridDataBoolean extends DDHybridData
{
  DDHybridDataBoolean(BaseConnection connection)
  {
    super(connection);
  }

  Object readValue(MessageInput input) throws IOException
  {
    int b = input.readUnsignedByte();
    return b == NULL_BYTE ? null : b != 0;
  }

  boolean getBooleanValue()
  {
    // On a null value, unboxing throws NullPointerException.
    return (Boolean) value;
  }
}
