package cloudsql;

import com.ellefen.cloud.message.ConnectRequest;
import com.ellefen.cloud.message.IsolationLevelMessage;
import com.ellefen.cloud.message.MessageInputStream;
import com.ellefen.cloud.message.MessageOutputStream;
import com.ellefen.cloud.message.ServiceWarning;
import com.ellefen.cloud.message.StringMessage;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the CloudSql service, for tests and trying the driver by hand; not part of the
 * driver. It speaks the driver's message protocol over HTTP POST on
 * /cloudservice/CloudSql/{login,logout,request}. Each data source is an HSQLDB in-memory
 * database and each session owns a JDBC connection to it. Users, auth tokens, data sources and
 * the highest protocol version come from the caller (see main).
 */
public class CloudSqlService
{
  public static final int SESSION_EXPIRED = 222206026;
  static final int REFUSED = 222206001;

  final int maxVersion;
  final Map<String, String> passwords;
  final Map<String, String> tokenUsers;
  final Set<String> dataSources;
  final Map<String, Connection> sessions = new ConcurrentHashMap<>();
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
    Map<String, String> passwords = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    Set<String> dataSources = ConcurrentHashMap.newKeySet();
    for (int i = 2; i < args.length; i++)
    {
      String[] nameValue = args[i].split("=", 2), pair = nameValue[1].split(":", 2);
      if (nameValue[0].equals("user"))
        passwords.put(pair[0], pair[1]);
      else if (nameValue[0].equals("token"))
        tokens.put(pair[0], pair[1]);
      else
        dataSources.add(nameValue[1]);
    }
    CloudSqlService service = new CloudSqlService(Integer.parseInt(args[1]), passwords, tokens, dataSources);
    System.out.println("CloudSql stand-in on port " + service.start(Integer.parseInt(args[0])));
  }

  /** Serves HTTP on the port (0 for any free one) and answers the port. */
  public int start(int port) throws IOException
  {
    return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
  }

  int serve(HttpServer httpServer)
  {
    server = httpServer;
    server.createContext("/cloudservice/CloudSql/", this::exchange);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
    for (String token : sessions.keySet())
      close(token);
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
  public java.util.Collection<Connection> sessionConnections()
  {
    return sessions.values();
  }

  private void close(String token)
  {
    Connection connection = sessions.remove(token);
    try
    {
      if (connection != null)
        connection.close();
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
      Connection connection = sessions.get(token);
      if (connection == null)
        error(out, SESSION_EXPIRED, "08S01", "The session has expired.");
      else if (path.endsWith("/logout"))
        close(token);
      else
        request(connection, in, out);
    }
    out.writeRawByte(255);
    return bytes.toByteArray();
  }

  static void error(MessageOutputStream out, int code, String sqlState, String message) throws IOException
  {
    ServiceWarning error = new ServiceWarning(5);
    error.setErrorCode(code);
    error.setOrigin(ServiceWarning.ORIGIN_SERVICE);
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
      sessions.put(token, connection);
      out.writeRawByte(1);
      out.writeString(token);
      out.writeRawByte(3);
      out.writeCompressedInt(2);
      out.writeString(connection.getMetaData().getDatabaseProductName());
      out.writeCompressedInt(17);
      out.writeString(connection.getCatalog());
      out.writeCompressedInt(29);
      out.writeCompressedInt(1 << 20);
      out.writeCompressedInt(39);
      out.writeCompressedInt(connection.getTransactionIsolation());
      out.writeCompressedInt(79);
      out.writeBoolean(true);
      out.writeCompressedInt(0);
      new VersionMessage(request.getVersion()).write(out);
    }
    catch (SQLException e)
    {
      error(out, e.getErrorCode(), e.getSQLState(), e.getMessage());
    }
  }

  /** Runs one message of a session on its connection. */
  void request(Connection connection, MessageInputStream in, MessageOutputStream out) throws IOException
  {
    int type = in.readUnsignedByte();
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
      case 39:
        writeResult(connection.getMetaData().getTypeInfo(), out);
        break;
      default:
        error(out, SESSION_EXPIRED, "08S01", "Unknown request token " + type + ".");
        return;
      }
      for (SQLWarning warning = connection.getWarnings(); warning != null; warning = warning.getNextWarning())
        ServiceWarning.writeWarning(warning, out);
      connection.clearWarnings();
    }
    catch (SQLException e)
    {
      ServiceWarning error = new ServiceWarning(5);
      error.setErrorCode(e.getErrorCode());
      error.setOrigin(ServiceWarning.ORIGIN_DB_SERVER);
      error.setSqlState(e.getSQLState());
      error.setMessage(e.getMessage());
      error.write(out);
    }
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
          writeValue(rs, i, types[i - 1], out);
      }
    }
  }

  static void writeValue(ResultSet rs, int i, int type, MessageOutputStream out) throws IOException, SQLException
  {
    Object value = rs.getObject(i);
    switch (type)
    {
    case 55:
      out.writeRawByte(value == null ? 255 : rs.getBoolean(i) ? 1 : 0);
      return;
    case 60: case 156:
      byte[] bytes = rs.getBytes(i);
      out.writeCompressedInt(bytes == null ? -1 : bytes.length);
      if (bytes != null)
        out.writeBytes(bytes, 0, bytes.length);
      return;
    case 52: case 53: case 54: case 56: case 58: case 59:
      out.writeRawByte(value == null ? 255 : 0);
      if (value == null)
        return;
      if (type == 52 || type == 54)
        out.writeCompressedInt(rs.getInt(i));
      else if (type == 53)
        out.writeDouble(rs.getDouble(i));
      else if (type == 56)
        out.writeCompressedLong(rs.getLong(i));
      else if (type == 58)
        out.writeFloat(rs.getFloat(i));
      else
        out.writeByte(rs.getByte(i));
      return;
    case 151:
      out.writeString(value == null ? null : rs.getTimestamp(i).toString());
      return;
    case 152:
      out.writeString(value == null ? null : java.sql.Timestamp.valueOf(rs.getObject(i, OffsetDateTime.class).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()).toString());
      return;
    case 155:
      out.writeString(value == null ? null : rs.getBigDecimal(i).toPlainString());
      return;
    default:
      out.writeString(value == null ? null : rs.getString(i));
    }
  }
}
