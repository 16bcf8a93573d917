/*
 * Reads a long string exactly as a short one, through readString, so a string whose wire length is
 * -1 comes back as null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;
import com.ellefen.jdbc.ddhybrid.util.Codec;
import java.io.IOException;

class DDHybridDataLongString extends DDHybridData
{
  DDHybridDataLongString(BaseConnection connection, DDHybridImplConnection implConnection, Codec codec)
  {
    super(connection);
  }

  Object readValue(MessageInput input) throws IOException
  {
    return input.readString();
  }
}
