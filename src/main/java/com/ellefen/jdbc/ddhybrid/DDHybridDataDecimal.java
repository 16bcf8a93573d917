/*
 * Reads a decimal sent as text, giving null when the string is null, and works out the longest
 * text a decimal can have.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;

import java.io.IOException;
import java.math.BigDecimal;

class DDHybridDataDecimal extends DDHybridData
{
  DDHybridDataDecimal(BaseConnection connection, DDHybridImplConnection implConnection, int maxLength, int precision, int scale)
  {
    super(connection);
  }

  /** The longest text of a decimal: its digits, a sign and a point. */
  static int maxLength(int precision, int scale)
  {
    // For precision 10 and scale 2 the result is 12: ten digits, a sign and a point. With scale 0
    // it is 11.
    return precision + (scale > 0 ? 2 : 1);
  }

  Object readValue(MessageInput input) throws IOException
  {
    String text = input.readString();
    return text == null ? null : new BigDecimal(text);
  }
}
