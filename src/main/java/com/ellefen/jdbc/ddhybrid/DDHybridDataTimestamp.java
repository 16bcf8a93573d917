/*
 * Reads a timestamp sent as text, null when the string is null, and parses it with
 * Timestamp.valueOf in yyyy-mm-dd hh:mm:ss[.f...] form as the JVM's local time.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;

import java.io.IOException;

class DDHybridDataTimestamp extends DDHybridData
{
  DDHybridDataTimestamp(BaseConnection connection, int scale)
  {
    super(connection);
  }

  Object readValue(MessageInput input) throws IOException
  {
    return asTimestamp(input.readString());
  }
}
