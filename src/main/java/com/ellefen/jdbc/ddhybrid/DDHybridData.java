package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.jdbc.ddhybrid.base.BaseConnection;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A value read from the service. Strings, decimals, dates and times are strings on the wire (null
 * as length -1), binaries a compressed length and the bytes (-1 null), booleans one raw byte (0xFF
 * null); every other number is a byte, 0 or 0xFF for null, then the value.
 */
abstract class DDHybridData extends BaseData
{
  static final int NULL_BYTE = 0xFF;
  final BaseConnection connection;

  DDHybridData(BaseConnection connection)
  {
    this.connection = connection;
  }

  void read(DDHybridRequest request) throws SQLException
  {
    try
    {
      value = readValue(request.input);
    }
    catch (IOException e)
    {
      throw connection.exceptions.wrapIOException(e);
    }
  }

  abstract Object readValue(MessageInput input) throws IOException;

  /** Reads the null byte in front of a number; true when a value follows. */
  static boolean present(MessageInput input) throws IOException
  {
    return input.readUnsignedByte() != NULL_BYTE;
  }

  static java.sql.Date asDate(String text)
  {
    return text == null ? null : java.sql.Date.valueOf(text);
  }

  static java.sql.Time asTime(String text)
  {
    return text == null ? null : java.sql.Time.valueOf(text);
  }

  static java.sql.Timestamp asTimestamp(String text)
  {
    return text == null ? null : java.sql.Timestamp.valueOf(text);
  }

  /** A timestamp the service wrote in UTC. */
  static java.sql.Timestamp asTimestampUTC(String text)
  {
    return text == null ? null : java.sql.Timestamp.from(asTimestamp(text).toLocalDateTime().toInstant(java.time.ZoneOffset.UTC));
  }

  static byte[] readBinary(MessageInput input) throws IOException
  {
    int length = input.readPackedInt();
    if (length < 0)
      return null;
    byte[] bytes = new byte[length];
    input.readBytes(bytes, 0, length);
    return bytes;
  }
}
