package cloudsql;

import com.ellefen.cloud.message.CatalogPatternRequest;
import com.ellefen.cloud.message.ConnectRequest;
import com.ellefen.cloud.message.IsolationLevelMessage;
import com.ellefen.cloud.message.MessageInputStream;
import com.ellefen.cloud.message.MessageOutputStream;
import com.ellefen.cloud.message.ProtocolSettings;
import com.ellefen.cloud.message.ServiceWarning;
import com.ellefen.cloud.message.StringMessage;
import com.ellefen.cloud.message.TableTypesRequest;
import com.ellefen.cloud.message.TransactionModeMessage;
import com.ellefen.cloud.message.VersionMessage;
import com.ellefen.jdbc.ddhybrid.util.DefaultCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * STAND-IN for the CloudSql service, for tests and trying the driver by hand; not part of the
 * driver. It speaks the driver's message protocol over HTTP POST on
 * /cloudservice/CloudSql/{login,logout,request}. Each data source is an HSQLDB in-memory
 * database and each session owns a JDBC connection to it, on which it runs the session's
 * messages: catalog, transactions, isolation, SQL, prepared executions and batches, cancels and
 * catalog functions. Users, auth tokens, data sources and the highest protocol version come from
 * the caller (see main).
 */
public class CloudSqlService
{
  public static final int SESSION_EXPIRED = 222206026;
  static final int CANCELED = 222206137;
  static final int REFUSED = 222206001;

  final int maxVersion;
  final Map<String, String> passwords;
  final Map<String, String> tokenUsers;
  final Set<String> dataSources;
  final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private HttpServer server;

  public CloudSqlService(int maxVersion, Map<String, String> passwords, Map<String, String> tokenUsers, Set<String> dataSources)
  {
    this.maxVersion = maxVersion;
    this.passwords = passwords;
    this.tokenUsers = tokenUsers;
    this.dataSources = dataSources;
  }

  /**
   * Arguments: port, highest protocol version, then any of user=NAME:PASSWORD, token=TOKEN:USER,
   * datasource=NAME.
   */
  public static void main(String[] args) throws IOException
  {
    System.out.println("CloudSql stand-in on port " + fromArguments(args, 1).start(Integer.parseInt(args[0])));
  }

  /** A service from args[from], the highest protocol version, and the user, token and data source arguments after it. */
  static CloudSqlService fromArguments(String[] args, int from)
  {
    Map<String, String> passwords = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    Set<String> dataSources = ConcurrentHashMap.newKeySet();
    for (int i = from + 1; i < args.length; i++)
    {
      String[] nameValue = args[i].split("=", 2), pair = nameValue[1].split(":", 2);
      if (nameValue[0].equals("user"))
        passwords.put(pair[0], pair[1]);
      else if (nameValue[0].equals("token"))
        tokens.put(pair[0], pair[1]);
      else
        dataSources.add(nameValue[1]);
    }
    return new CloudSqlService(Integer.parseInt(args[from]), passwords, tokens, dataSources);
  }

  /** Serves HTTP on the port (0 for any free one) and answers the port. */
  public int start(int port) throws IOException
  {
    return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
  }

  int serve(HttpServer httpServer)
  {
    server = httpServer;
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/cloudservice/CloudSql/", this::exchange);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
    dropSessions();
  }

  private void exchange(HttpExchange exchange) throws IOException
  {
    byte[] answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(answer);
    }
  }

  /** Ends every session, as a restarted service would. */
  public void dropSessions()
  {
    for (String token : sessions.keySet())
      close(token);
  }

  /** The JDBC connections of the open sessions. */
  public java.util.List<Connection> sessionConnections()
  {
    return sessions.values().stream().map(session -> session.connection).collect(Collectors.toList());
  }

  /** A session: its connection, the statement it runs, and the binary values each statement sent last. */
  static class Session
  {
    final Connection connection;
    volatile Statement running;
    volatile boolean canceled;
    final Map<Integer, byte[][]> lastBytes = new HashMap<>();

    Session(Connection connection)
    {
      this.connection = connection;
    }
  }

  private void close(String token)
  {
    Session session = sessions.remove(token);
    try
    {
      if (session != null)
        session.connection.close();
    }
    catch (SQLException e)
    {
    }
  }

  /** The response body for a POST of body to path. */
  public byte[] answer(String path, byte[] body) throws IOException
  {
    MessageInputStream in = new MessageInputStream(new DefaultCodec());
    in.setInputStream(new ByteArrayInputStream(body));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MessageOutputStream out = new MessageOutputStream(new DefaultCodec());
    out.setOutputStream(bytes);
    if (path.endsWith("/login"))
      login(in, out);
    else
    {
      in.readUnsignedByte();
      String token = in.readString();
      Session session = sessions.get(token);
      if (session == null)
        error(out, SESSION_EXPIRED, "08S01", "The session has expired.");
      else if (path.endsWith("/logout"))
        close(token);
      else
        for (int type = in.readUnsignedByte(); type != 255 && request(session, type, in, out); type = in.readUnsignedByte())
          ;
    }
    out.writeRawByte(255);
    return bytes.toByteArray();
  }

  static void error(MessageOutputStream out, int code, String sqlState, String message) throws IOException
  {
    error(out, code, sqlState, message, ServiceWarning.ORIGIN_SERVICE);
  }

  static void error(MessageOutputStream out, int code, String sqlState, String message, int origin) throws IOException
  {
    ServiceWarning error = new ServiceWarning(5);
    error.setErrorCode(code);
    error.setOrigin(origin);
    error.setSqlState(sqlState);
    error.setMessage(message);
    error.write(out);
  }

  private void login(MessageInputStream in, MessageOutputStream out) throws IOException
  {
    ConnectRequest request = new ConnectRequest();
    try
    {
      in.readUnsignedByte();
      request.readFields(in);
      if (request.getVersion() > maxVersion)
        throw new IOException("Protocol mismatch.  Driver Protocol Version: " + request.getVersion() + ".  Service expects: 9 up to " + maxVersion + ".");
    }
    catch (IOException e)
    {
      error(out, 0, "08001", e.getMessage());
      return;
    }
    boolean byToken = request.getAuthToken() != null && !request.getAuthToken().isEmpty();
    String user = byToken ? tokenUsers.get(request.getAuthToken()) : request.getUserName();
    if (user == null || !byToken && !request.getPassword().equals(passwords.get(user)))
    {
      error(out, REFUSED, "28000", "Invalid user name, password or auth token.");
      return;
    }
    if (!dataSources.contains(request.getDataSource()))
    {
      error(out, REFUSED, "08001", "Unknown data source " + request.getDataSource() + ".");
      return;
    }
    try
    {
      Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + request.getDataSource(), "SA", "");
      String token = UUID.randomUUID().toString();
      sessions.put(token, new Session(connection));
      out.writeRawByte(1);
      out.writeString(token);
      out.writeRawByte(3);
      out.writeCompressedInt(ProtocolSettings.SERVER_NAME);
      out.writeString(connection.getMetaData().getDatabaseProductName());
      out.writeCompressedInt(ProtocolSettings.CATALOG);
      out.writeString(connection.getCatalog());
      out.writeCompressedInt(ProtocolSettings.MAX_REQUEST_SIZE);
      out.writeCompressedInt(1 << 20);
      out.writeCompressedInt(ProtocolSettings.ISOLATION_LEVEL);
      out.writeCompressedInt(connection.getTransactionIsolation());
      out.writeCompressedInt(ProtocolSettings.SUPPORTS_TRANSACTIONS);
      out.writeBoolean(true);
      out.writeCompressedInt(ProtocolSettings.END);
      new VersionMessage(request.getVersion()).write(out);
    }
    catch (SQLException e)
    {
      error(out, e.getErrorCode(), e.getSQLState(), e.getMessage());
    }
  }

  /** Runs one message of a session on its connection; false when it failed. */
  boolean request(Session session, int type, MessageInputStream in, MessageOutputStream out) throws IOException
  {
    Connection connection = session.connection;
    DatabaseMetaData meta;
    try
    {
      switch (type)
      {
      case 1:
        StringMessage catalog = new StringMessage(1);
        catalog.read(in);
        connection.setCatalog(catalog.getString());
        break;
      case 56:
        TransactionModeMessage mode = new TransactionModeMessage();
        mode.read(in);
        connection.setAutoCommit(mode.getTxMode() == 0);
        break;
      case 57:
        connection.commit();
        break;
      case 58:
        connection.rollback();
        break;
      case 59:
        IsolationLevelMessage isolation = new IsolationLevelMessage();
        isolation.read(in);
        connection.setTransactionIsolation(isolation.getIsolationLevel());
        if (connection.getTransactionIsolation() != isolation.getIsolationLevel())
          ServiceWarning.writeWarning(new SQLWarning("Isolation level " + isolation.getIsolationLevel() + " is not supported; the session uses " + connection.getTransactionIsolation() + ".", "01000"), out);
        break;
      case 40:
        StringMessage sql = new StringMessage(40);
        sql.read(in);
        try (Statement statement = connection.createStatement())
        {
          session.running = statement;
          writeResults(session, statement, statement.execute(sql.getString()), out);
        }
        break;
      case 41:
        Statement running = session.running;
        if (running != null)
        {
          session.canceled = true;
          running.cancel();
        }
        break;
      case 42:
        executePrepared(session, in, out);
        break;
      case 17:
        TableTypesRequest tables = new TableTypesRequest();
        tables.read(in);
        writeResult(connection.getMetaData().getTables(tables.getCatalog(), tables.getSchemaPattern(), tables.getTableNamePattern(), tables.getTypes()), out);
        break;
      case 39:
        writeResult(connection.getMetaData().getTypeInfo(), out);
        break;
      case 43: case 44: case 45: case 46: case 47: case 48: case 49: case 50:
        CatalogPatternRequest function = new CatalogPatternRequest(type);
        function.read(in);
        meta = connection.getMetaData();
        String c = function.getCatalog(), schema = function.getSchemaPattern(), name = function.getTableNamePattern(), column = function.getColumnNamePattern();
        writeResult(type == 43 ? meta.getColumns(c, schema, name, column) : type == 44 ? meta.getProcedures(c, schema, name)
          : type == 45 ? meta.getProcedureColumns(c, schema, name, column) : type == 46 ? meta.getImportedKeys(c, schema, name)
          : type == 47 ? meta.getExportedKeys(c, schema, name) : type == 48 ? meta.getPrimaryKeys(c, schema, name)
          : type == 49 ? meta.getSchemas(c, schema) : meta.getCatalogs(), out);
        break;
      default:
        error(out, SESSION_EXPIRED, "08S01", "Unknown request token " + type + ".");
        return false;
      }
      for (SQLWarning warning = connection.getWarnings(); warning != null; warning = warning.getNextWarning())
        ServiceWarning.writeWarning(warning, out);
      connection.clearWarnings();
      return true;
    }
    catch (SQLException e)
    {
      boolean canceled = session.canceled;
      session.canceled = false;
      if (canceled)
        error(out, CANCELED, "HY008", "The request was canceled.", ServiceWarning.ORIGIN_DB_SERVER);
      else
        error(out, e.getErrorCode(), e.getSQLState(), e.getMessage(), ServiceWarning.ORIGIN_DB_SERVER);
      return false;
    }
    finally
    {
      if (type == 40 || type == 42)
        session.running = null;
    }
  }

  /** The statement's result set or update count; a canceled execution fails. */
  static void writeResults(Session session, Statement statement, boolean isResultSet, MessageOutputStream out) throws IOException, SQLException
  {
    if (session.canceled)
      throw new SQLException("canceled");
    if (isResultSet)
      writeResult(statement.getResultSet(), out);
    else
      writeCounts(new long[] { statement.getLargeUpdateCount() }, out);
  }

  /** Token 12 and the count, for each count. */
  static void writeCounts(long[] counts, MessageOutputStream out) throws IOException
  {
    for (long count : counts)
    {
      out.writeRawByte(12);
      out.writeCompressedLong(count);
    }
  }

  /**
   * Message 42: statement id, SQL, the parameters' wire types and OUT flags, then rows of IN
   * values. One row executes once, with the OUT values after the results (token 13); more rows
   * execute as a batch, one update count each.
   */
  void executePrepared(Session session, MessageInputStream in, MessageOutputStream out) throws IOException, SQLException
  {
    int id = in.readPackedInt();
    String sql = in.readString();
    int[] types = new int[in.readPackedInt()];
    boolean[] isOut = new boolean[types.length];
    boolean call = false;
    for (int i = 0; i < types.length; i++)
    {
      types[i] = in.readPackedInt();
      call |= isOut[i] = in.readBoolean();
    }
    int rows = in.readPackedInt();
    byte[][] last = session.lastBytes.computeIfAbsent(id, k -> new byte[types.length][]);
    try (PreparedStatement statement = call ? session.connection.prepareCall(sql) : session.connection.prepareStatement(sql))
    {
      session.running = statement;
      for (int row = 0; row < rows; row++)
      {
        for (int i = 0; i < types.length; i++)
          if (isOut[i])
            ((CallableStatement) statement).registerOutParameter(i + 1, jdbcType(types[i]));
          else
            statement.setObject(i + 1, readParameter(in, types[i], last, i), jdbcType(types[i]));
        if (rows > 1)
          statement.addBatch();
      }
      if (rows == 1)
      {
        writeResults(session, statement, statement.execute(), out);
        if (call)
        {
          out.writeRawByte(13);
          for (int i = 0; i < types.length; i++)
            if (isOut[i])
              writeValue(((CallableStatement) statement).getObject(i + 1), types[i], out);
        }
        return;
      }
      long[] counts;
      try
      {
        counts = statement.executeLargeBatch();
      }
      catch (BatchUpdateException e)
      {
        writeCounts(e.getLargeUpdateCounts(), out);
        throw e;
      }
      writeCounts(counts, out);
    }
  }

  /** A parameter value as the driver's parameters send it; binary -3 repeats the last value. */
  static Object readParameter(MessageInputStream in, int type, byte[][] last, int i) throws IOException
  {
    switch (type)
    {
    case 55:
      int b = in.readUnsignedByte();
      return b == 255 ? null : b != 0;
    case 52:
      return in.readUnsignedByte() == 255 ? null : in.readPackedInt();
    case 156:
      int length = in.readPackedInt();
      if (length == -3)
        return last[i];
      if (length < 0)
        return null;
      last[i] = new byte[length];
      in.readBytes(last[i], 0, length);
      return last[i];
    default:
      return in.readString();
    }
  }

  static int jdbcType(int wireType)
  {
    return wireType == 55 ? Types.BOOLEAN : wireType == 52 ? Types.INTEGER : wireType == 156 ? Types.VARBINARY : Types.VARCHAR;
  }

  /** The wire type the driver reads a column of this JDBC type as. */
  static int wireType(int jdbcType)
  {
    switch (jdbcType)
    {
    case Types.INTEGER: return 52;
    case Types.DOUBLE: case Types.FLOAT: return 53;
    case Types.SMALLINT: return 54;
    case Types.BOOLEAN: case Types.BIT: return 55;
    case Types.BIGINT: return 56;
    case Types.LONGVARCHAR: case Types.CLOB: return 57;
    case Types.REAL: return 58;
    case Types.TINYINT: return 59;
    case Types.LONGVARBINARY: case Types.BLOB: return 60;
    case Types.TIMESTAMP: return 151;
    case Types.TIMESTAMP_WITH_TIMEZONE: return 152;
    case Types.DATE: return 153;
    case Types.TIME: case Types.TIME_WITH_TIMEZONE: return 154;
    case Types.DECIMAL: case Types.NUMERIC: return 155;
    case Types.BINARY: case Types.VARBINARY: return 156;
    default: return 51;
    }
  }

  /** Token 10 with the columns, then token 11 and the values of each row. */
  static void writeResult(ResultSet rs, MessageOutputStream out) throws IOException, SQLException
  {
    try (rs)
    {
      ResultSetMetaData meta = rs.getMetaData();
      int[] types = new int[meta.getColumnCount()];
      out.writeRawByte(10);
      out.writeCompressedInt(types.length);
      for (int i = 1; i <= types.length; i++)
      {
        types[i - 1] = wireType(meta.getColumnType(i));
        out.writeString(meta.getColumnLabel(i));
        out.writeCompressedInt(types[i - 1]);
        out.writeCompressedInt(meta.getPrecision(i));
        out.writeCompressedInt(meta.getScale(i));
      }
      while (rs.next())
      {
        out.writeRawByte(11);
        for (int i = 1; i <= types.length; i++)
          writeValue(valueOf(rs, i, types[i - 1]), types[i - 1], out);
      }
    }
  }

  /** A column's value in the form writeValue takes. */
  static Object valueOf(ResultSet rs, int i, int type) throws SQLException
  {
    switch (type)
    {
    case 51: case 57: return rs.getString(i);
    case 60: case 156: return rs.getBytes(i);
    case 152: return rs.getObject(i, OffsetDateTime.class);
    default: return rs.getObject(i);
    }
  }

  /** A value as the driver's data object for its wire type reads it. */
  static void writeValue(Object value, int type, MessageOutputStream out) throws IOException
  {
    switch (type)
    {
    case 55:
      out.writeRawByte(value == null ? 255 : (Boolean) value ? 1 : 0);
      return;
    case 60: case 156:
      byte[] bytes = (byte[]) value;
      out.writeCompressedInt(bytes == null ? -1 : bytes.length);
      if (bytes != null)
        out.writeBytes(bytes, 0, bytes.length);
      return;
    case 52: case 53: case 54: case 56: case 58: case 59:
      out.writeRawByte(value == null ? 255 : 0);
      Number number = (Number) value;
      if (value == null)
        return;
      if (type == 52 || type == 54)
        out.writeCompressedInt(number.intValue());
      else if (type == 53)
        out.writeDouble(number.doubleValue());
      else if (type == 56)
        out.writeCompressedLong(number.longValue());
      else if (type == 58)
        out.writeFloat(number.floatValue());
      else
        out.writeByte(number.byteValue());
      return;
    case 152:
      out.writeString(value == null ? null : java.sql.Timestamp.valueOf(((OffsetDateTime) value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()).toString());
      return;
    case 155:
      out.writeString(value == null ? null : ((java.math.BigDecimal) value).toPlainString());
      return;
    default:
      out.writeString(value == null ? null : value.toString());
    }
  }
}
