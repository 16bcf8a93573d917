/*
 * Executes statements over the service. execute and executeBatch build messages, send them through
 * one request object kept for the statement's life, and then walk the tokens of the answer. Both
 * run inside withFailover, which starts the transaction and retries after a lost session,
 * resetting the parameter objects so that the retry sends every value again. Parameter objects are
 * kept between prepared executions for as long as each position's wire type stays the same. After
 * success, both mark the connection's transaction active.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.ServiceWarning;
import com.ellefen.cloud.message.StringMessage;
import com.ellefen.cloud.message.TypedMessage;
import com.ellefen.jdbc.ddhybrid.base.BaseData;
import com.ellefen.jdbc.ddhybrid.base.BaseImplStatement;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's side of a statement. Plain SQL goes as a StringMessage of type 40, a prepared
 * execution as a DDHybridExecuteMessage, a cancel as a TypedMessage of type 41 on the
 * connection's cancel client.
 */
class DDHybridImplStatement extends BaseImplStatement
{
  static final int TYPE_EXECUTE = 40;
  static final int TYPE_CANCEL = 41;

  final DDHybridImplConnection connection;
  /**
   * Fixed at construction from connection.nextStatementId and written into each prepared execute
   * message.
   */
  final int statementId;
  /**
   * Reused by every execute and batch of this statement; cancel builds a separate request.
   */
  private final DDHybridRequest request;
  /** The parameters of the last prepared execution; they remember the values they sent. */
  DDHybridParameter[] parameters = new DDHybridParameter[0];
  /** Their wire types. */
  int[] parameterTypes = new int[0];

  DDHybridImplStatement(DDHybridImplConnection connection)
  {
    this.connection = connection;
    this.statementId = connection.nextStatementId();
    this.request = new DDHybridRequest(connection);
  }

  /** The wire type a parameter of this SQL type goes out as. */
  static int wireType(int sqlType)
  {
    // Types.BIGINT and Types.DECIMAL, like every type not listed, fall to 51 and so get a string
    // parameter.
    switch (sqlType)
    {
    case Types.BOOLEAN: case Types.BIT: return 55;
    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return 156;
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return 52;
    default: return 51;
    }
  }

  /** Parameter objects for these values, kept while their types stay the same. */
  void useParametersFor(BaseData[] values)
  {
    // For example, if the previous types were [52, 51] and the new values give [52, 55], position
    // 0 keeps its integer parameter and position 1 gets a new boolean parameter.
    DDHybridParameter[] kept = parameters;
    int[] keptTypes = parameterTypes;
    parameters = new DDHybridParameter[values.length];
    parameterTypes = new int[values.length];
    for (int i = 0; i < values.length; i++)
    {
      int type = parameterTypes[i] = wireType(values[i].getSqlType());
      if (i < kept.length && keptTypes[i] == type)
        parameters[i] = kept[i];
      else if (type == 55)
        parameters[i] = new DDHybridParameterBoolean(connection);
      else if (type == 156)
        parameters[i] = new DDHybridParameterBinary(connection);
      else if (type == 52)
        parameters[i] = new DDHybridParameterInteger(connection);
      else
        parameters[i] = new DDHybridParameterString(connection);
    }
  }

  private Message message(String sql, List<BaseData[]> rows, boolean[] out)
  {
    // Null rows means plain SQL, and no parameter object is touched.
    if (rows == null)
    {
      StringMessage message = new StringMessage(TYPE_EXECUTE);
      message.setString(sql);
      return message;
    }
    // The first row's SQL types choose the parameter objects for every row. An empty rows list
    // makes get(0) throw IndexOutOfBoundsException.
    useParametersFor(rows.get(0));
    return new DDHybridExecuteMessage(this, sql, rows, out, request);
  }

  @Override
  protected void execute(String sql, BaseData[] values, boolean[] out) throws SQLException
  {
    // Cleared first, so the results of a previous execution never show through this one.
    resultSet = null;
    updateCount = -1;
    outValues = null;
    // A single value row is wrapped as a one-row list. Only the send is retried by withFailover;
    // the reading of the answer below is not.
    withFailover(() -> request.send(message(sql, values == null ? null : List.<BaseData[]>of(values), out)));
    try
    {
      // Any token other than the end, columns, update count or out values raises error 18001.
      while (request.token != DDHybridRequest.TOKEN_END)
      {
        if (request.token == DDHybridRequest.TOKEN_COLUMNS)
          resultSet = request.readResultSet();
        else if (request.token == DDHybridRequest.TOKEN_UPDATE_COUNT)
        {
          // Only the last update count in the answer is kept, just as only the last result set is.
          updateCount = request.input.readPackedLong();
          request.nextToken();
        }
        else if (request.token == DDHybridRequest.TOKEN_OUT_VALUES)
        {
          // Out values are written into the caller's own value array, only at positions flagged
          // out; the other positions keep the values that were sent.
          outValues = values;
          for (int i = 0; i < values.length; i++)
            if (out[i])
              parameters[i].receiveValue(request, values[i]);
          request.nextToken();
        }
        else
          throw connection.exceptions.newException(18001);
      }
    }
    catch (IOException e)
    {
      throw connection.toSQLException(e, true);
    }
    // Reached only when the whole answer was read without error.
    connection.markTransactionActive();
  }

  @Override
  protected int[] executeBatch(List<String> sql, List<BaseData[]> rows) throws SQLException
  {
    List<Integer> counts = new ArrayList<>();
    withFailover(() -> {
      List<Message> messages = new ArrayList<>();
      // Without rows, each SQL text becomes its own plain message. With rows, only the first SQL
      // text is used, as one prepared message carrying all rows, with no parameter marked out.
      if (rows == null)
        for (String each : sql)
          messages.add(message(each, null, null));
      else
        messages.add(message(sql.get(0), rows, new boolean[rows.get(0).length]));
      // All messages go out in a single post.
      request.post(messages.toArray(new Message[0]));
      try
      {
        // Counts are read for as long as the token is an update count. Each is narrowed to int, so
        // a count of 2^31 becomes -2147483648.
        for (; request.token == DDHybridRequest.TOKEN_UPDATE_COUNT; request.readToken())
          counts.add((int) request.input.readPackedLong());
        // An error token ends the batch: the warning read from it and the counts so far become a
        // batch update exception.
        if (request.token == DDHybridRequest.TOKEN_ERROR)
        {
          ServiceWarning warning = new ServiceWarning(DDHybridRequest.TOKEN_ERROR);
          warning.read(request.input);
          throw connection.buildBatchUpdateException(warning, counts.stream().mapToInt(Integer::intValue).toArray());
        }
      }
      catch (IOException e)
      {
        throw connection.toSQLException(e, true);
      }
    });
    connection.markTransactionActive();
    // Counts come back in the order the service returned them.
    return counts.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Lets withFailover run lambdas that throw SQLException, which Runnable cannot do.
   */
  interface Attempt
  {
    void run() throws SQLException;
  }

  /**
   * Runs attempt in the started transaction; when the session has gone, logs in again and runs it
   * once more with new parameters (the new session knows no values sent before), as the
   * connection's own requests fail over.
   */
  private void withFailover(Attempt attempt) throws SQLException
  {
    // retries counts the failed attempts. A success after at least one failure adds warning 18006
    // with that count. The loop ends only by a success or by an exception leaving the catch block.
    for (int retries = 0;; retries++)
    {
      try
      {
        connection.ensureTransactionStarted();
        attempt.run();
        if (retries > 0)
          connection.baseConnection.getWarnings().addWarning(18006, new String[] { "" + retries });
        return;
      }
      catch (SQLException e)
      {
        connection.loginRetryCount = retries;
        connection.handleFailover(e, false, connection.baseConnection.getWarnings());
        // Emptied so that useParametersFor builds new parameter objects on the retry.
        parameters = new DDHybridParameter[0];
      }
    }
  }

  @Override
  protected void cancel() throws SQLException
  {
    // Uses its own request and a 1024-byte HTTP request (the larger of 0 and 1024), flagged to
    // post through the connection's cancel client instead of the statement's request.
    DDHybridRequest cancel = new DDHybridRequest(connection);
    cancel.httpRequest = new DDHybridHttpRequest(connection, 0, 1024);
    cancel.httpRequest.forCancel = true;
    cancel.execute(new TypedMessage(TYPE_CANCEL));
  }
}
