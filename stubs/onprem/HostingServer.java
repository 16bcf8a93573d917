package onprem;

import cloudsql.CloudSqlService;
import com.ellefen.jdbc.ddhybrid.DDHybridOpConnectionSocketFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the part of the server that hosts the on-premises access listener, as one short
 * example; not part of the driver. start runs the listener in-process with an identity
 * AuthUserLookup and a notifier; main adds a connector serving a CloudSql stand-in, connects with
 * a connector id and lists three tables ("ws" as argument: over WebSocket frames).
 */
public class HostingServer
{
  /** Starts the listener on port and waits until it answers a health probe. */
  public static ExecutorService start(int port, boolean tls, String[] badProtocols, String[] badCiphers, int retryDelaySeconds, int maxRetries,
      Object notifier, Method notifyMethod) throws Exception
  {
    ExecutorService executor = Executors.newCachedThreadPool();
    DDHybridOpConnectionSocketFactory.startServer(executor, port, tls, badProtocols, badCiphers, retryDelaySeconds, maxRetries, user -> user,
        "127.0.0.1\\n" + port + (tls ? "\\nssl" : ""), false, notifier, notifyMethod);
    for (int attempt = 0;; attempt++)
    {
      try
      {
        probe(port, tls);
        return executor;
      }
      catch (IOException e)
      {
        if (attempt == 100)
          throw e;
        Thread.sleep(50);
      }
    }
  }

  /** The listener's whole answer to a health probe. */
  public static String probe(int port, boolean tls) throws IOException
  {
    try (Socket socket = Connector.open("127.0.0.1", port, tls))
    {
      socket.getOutputStream().write("GET / HTTP/1.1\r\nHealthProbe: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  public static void main(String[] args) throws Exception
  {
    CloudSqlService service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("sales"));
    Connector connector = new Connector("alice", "200 OK", args.length > 0 && args[0].equals("ws"), service);
    int port = freePort();
    ExecutorService executor = start(port, false, new String[0], new String[0], 10, 5, connector,
        Connector.class.getMethod("notification", String.class, String.class));
    String url = "jdbc:datadirect:ddhybrid://127.0.0.1:" + port + ";connectorID=" + UUID.randomUUID()
        + ";user=alice;password=wonder;databaseName=sales;EncryptionMethod=noEncryption";
    try (Connection connection = DriverManager.getConnection(url))
    {
      ResultSet rs = connection.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM = 'INFORMATION_SCHEMA' LIMIT 3");
      while (rs.next())
        System.out.println("Through the listener on port " + port + ": " + rs.getString(1));
    }
    finally
    {
      DDHybridOpConnectionSocketFactory.shutdownServer();
      executor.shutdown();
    }
  }
}
