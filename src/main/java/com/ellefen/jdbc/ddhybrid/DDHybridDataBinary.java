/*
 * Reads a binary value as a compressed length followed by that many bytes, where a negative length
 * gives null; getBinaryValue returns the array that was read.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;

import java.io.IOException;

class DDHybridDataBinary extends DDHybridData
{
  DDHybridDataBinary(BaseConnection connection, int precision)
  {
    super(connection);
  }

  Object readValue(MessageInput input) throws IOException
  {
    return readBinary(input);
  }

  byte[] getBinaryValue()
  {
    return (byte[]) value;
  }
}
