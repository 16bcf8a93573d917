package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.MessageInput;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.SessionTokenMessage;
import com.ellefen.jdbc.ddhybrid.base.BaseColumnInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * One message sent in the session, and its answer. The answer is tokens ending in 0xFF: 5 errors,
 * 6 warnings, 10 a result description (a count, then label, wire type, precision and scale of each
 * column), 11 a row (one value a column, as that column's data object reads it), 12 an update count.
 */
class DDHybridRequest
{
  static final String REQUEST_PATH = DDHybridImplConnection.CLOUD_SQL_PATH + "/request";
  static final int TOKEN_ERROR = 5;
  static final int TOKEN_WARNING = 6;
  static final int TOKEN_COLUMNS = 10;
  static final int TOKEN_ROW = 11;
  static final int TOKEN_UPDATE_COUNT = 12;
  static final int TOKEN_END = 255;

  final DDHybridImplConnection connection;
  MessageInput input;
  /** The token the answer stands at; TOKEN_END once it is read to its end. */
  int token;

  DDHybridRequest(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  /** Sends the message and reads the answer up to its first token that is not a warning. */
  void send(Message message) throws SQLException
  {
    DDHybridHttpRequest httpRequest = connection.getHttpRequest();
    try
    {
      MessageOutput output = httpRequest.getMessageWriter();
      SessionTokenMessage.writeSessionToken(connection.sessionToken, output);
      message.write(output);
      output.writeRawByte(TOKEN_END);
      connection.requestSequence++;
      input = httpRequest.send(REQUEST_PATH, false);
      nextToken();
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

  /** Reads the next token, taking in warnings and throwing errors on the way. */
  int nextToken() throws IOException, SQLException
  {
    for (token = input.readUnsignedByte(); token == TOKEN_WARNING; token = input.readUnsignedByte())
      connection.readServerMessage(input);
    if (token == TOKEN_ERROR)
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
}
