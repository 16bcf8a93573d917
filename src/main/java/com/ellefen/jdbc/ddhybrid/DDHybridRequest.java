package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.MessageInput;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.SessionTokenMessage;
import com.ellefen.jdbc.ddhybrid.base.BaseColumnInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import java.io.IOException;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One message sent in the session, and its answer. The answer is tokens ending in 0xFF: 5 errors,
 * 6 warnings, 10 a result description (a count, then label, wire type, precision and scale of each
 * column), 11 a row (one value a column, as that column's data object reads it), 12 an update count
 * (a compressed long), 13 the values of the OUT parameters.
 */
class DDHybridRequest
{
  static final String REQUEST_PATH = DDHybridImplConnection.CLOUD_SQL_PATH + "/request";
  static final int TOKEN_ERROR = 5;
  static final int TOKEN_WARNING = 6;
  static final int TOKEN_COLUMNS = 10;
  static final int TOKEN_ROW = 11;
  static final int TOKEN_UPDATE_COUNT = 12;
  static final int TOKEN_OUT_VALUES = 13;
  static final int TOKEN_END = 255;

  final DDHybridImplConnection connection;
  /** The HTTP request to post with; null for the connection's. */
  DDHybridHttpRequest httpRequest;
  MessageInput input;
  /** The token the answer stands at; TOKEN_END once it is read to its end. */
  int token;

  DDHybridRequest(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  /** Sends the messages and reads the answer up to its first token that is not a warning. */
  void post(Message... messages) throws SQLException
  {
    DDHybridHttpRequest http = httpRequest != null ? httpRequest : connection.getHttpRequest();
    try
    {
      MessageOutput output = http.getMessageWriter();
      SessionTokenMessage.writeSessionToken(connection.sessionToken, output);
      for (Message message : messages)
        message.write(output);
      output.writeRawByte(TOKEN_END);
      connection.requestSequence++;
      input = http.send(REQUEST_PATH, false);
      readToken();
    }
    catch (IOException e)
    {
      throw connection.toSQLException(e, true);
    }
  }

  /** As post, throwing the errors the answer starts with. */
  void send(Message... messages) throws SQLException
  {
    post(messages);
    try
    {
      if (token == TOKEN_ERROR)
        throw connection.readErrors(input, this);
    }
    catch (IOException e)
    {
      throw connection.toSQLException(e, true);
    }
  }

  /** Sends a message whose whole answer is warnings or errors. */
  void execute(Message message) throws SQLException
  {
    send(message);
    if (token != TOKEN_END)
      throw connection.exceptions.newException(18001);
  }

  void responseComplete()
  {
    token = TOKEN_END;
  }

  /** Reads the next token, taking in warnings on the way. */
  int readToken() throws IOException
  {
    for (token = input.readUnsignedByte(); token == TOKEN_WARNING; token = input.readUnsignedByte())
      connection.readServerMessage(input);
    return token;
  }

  /** Reads the next token, taking in warnings and throwing errors on the way. */
  int nextToken() throws IOException, SQLException
  {
    if (readToken() == TOKEN_ERROR)
      throw connection.readErrors(input, this);
    return token;
  }

  /** The result description at the current token. */
  BaseColumnInfo[] readColumns() throws SQLException
  {
    if (token != TOKEN_COLUMNS)
      throw connection.exceptions.newException(18001);
    try
    {
      BaseColumnInfo[] columns = new BaseColumnInfo[input.readPackedInt()];
      for (int i = 0; i < columns.length; i++)
        columns[i] = new BaseColumnInfo(input.readString(), input.readPackedInt(), input.readPackedInt(), input.readPackedInt());
      nextToken();
      return columns;
    }
    catch (IOException e)
    {
      throw connection.toSQLException(e, true);
    }
  }

  /** Data objects for a row of these columns. */
  BaseData[] createRow(BaseColumnInfo[] columns)
  {
    BaseData[] row = new BaseData[columns.length];
    for (int i = 0; i < row.length; i++)
      row[i] = connection.createDataObject(columns[i].type, columns[i]);
    return row;
  }

  /** Reads the next row into row; false at the end of the rows. */
  boolean nextRow(BaseData[] row) throws SQLException
  {
    if (token != TOKEN_ROW)
      return false;
    for (BaseData value : row)
      ((DDHybridData) value).read(this);
    try
    {
      nextToken();
    }
    catch (IOException e)
    {
      throw connection.toSQLException(e, true);
    }
    return true;
  }

  /** The result description and rows at the current token, as a result set. */
  ResultSet readResultSet() throws SQLException
  {
    BaseColumnInfo[] columns = readColumns();
    BaseData[] row = createRow(columns);
    CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
    RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
    meta.setColumnCount(columns.length);
    for (int i = 1; i <= columns.length; i++)
    {
      int type = jdbcType(columns[i - 1].type);
      meta.setColumnLabel(i, columns[i - 1].label);
      meta.setColumnName(i, columns[i - 1].label);
      meta.setColumnType(i, type);
      meta.setColumnTypeName(i, JDBCType.valueOf(type).getName());
      meta.setPrecision(i, columns[i - 1].getPrecision());
      meta.setScale(i, columns[i - 1].getScale());
      meta.setNullable(i, ResultSetMetaData.columnNullableUnknown);
    }
    rowSet.setMetaData(meta);
    while (nextRow(row))
    {
      rowSet.moveToInsertRow();
      for (int i = 0; i < row.length; i++)
        rowSet.updateObject(i + 1, row[i].getObject());
      rowSet.insertRow();
    }
    rowSet.moveToCurrentRow();
    rowSet.beforeFirst();
    return rowSet;
  }

  /** The java.sql.Types value of a wire type. */
  static int jdbcType(int wireType)
  {
    switch (wireType)
    {
    case 52: return Types.INTEGER;
    case 53: return Types.DOUBLE;
    case 54: case 61: return Types.SMALLINT;
    case 55: return Types.BOOLEAN;
    case 56: return Types.BIGINT;
    case 57: return Types.LONGVARCHAR;
    case 58: return Types.REAL;
    case 59: return Types.TINYINT;
    case 60: return Types.LONGVARBINARY;
    case 151: case 152: return Types.TIMESTAMP;
    case 153: return Types.DATE;
    case 154: return Types.TIME;
    case 155: return Types.DECIMAL;
    case 156: return Types.VARBINARY;
    default: return Types.VARCHAR;
    }
  }
}
