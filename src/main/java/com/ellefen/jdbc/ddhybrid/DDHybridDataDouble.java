/*
 * Reads a double after the null byte. A marker of 0xFF gives null and reads nothing more; any
 * other marker means the value follows.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;

import java.io.IOException;

class DDHybridDataDouble extends DDHybridData
{
  DDHybridDataDouble(BaseConnection connection)
  {
    super(connection);
  }

  Object readValue(MessageInput input) throws IOException
  {
    return present(input) ? input.readDouble() : null;
  }
}
