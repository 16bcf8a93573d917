/*
 * Starts one hosting server for the whole class and drives the driver's on-premise path through
 * it, with a Connector serving an in-process SQL service. The server reports each waiting client
 * by calling post by reflection. post records the raw connector id and forwards the notice to
 * whichever Connector the current test put in the shared field. Tests differ only in that field: a
 * connector answering 200 OK over plain or WebSocket-framed sockets, one answering another status,
 * or none at all.
 */
package com.ellefen.jdbc.ddhybrid;

import cloudsql.CloudSqlService;
import onprem.Connector;
import onprem.HostingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import static org.junit.jupiter.api.Assertions.*;

/** A plain listener whose waiters are notified again each second and time out after 2 retries. */
class OnPremiseListenerTest
{
  static final CloudSqlService service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("sales"));
  /**
   * Shared by all tests. Each test uses a fresh random id and counts only its own entries, so
   * earlier tests don't disturb its count.
   */
  static final List<String> notified = new CopyOnWriteArrayList<>();
  /**
   * Volatile so that post sees the connector a test has just assigned, even when the server calls
   * post from another thread.
   */
  static volatile Connector connector;
  static ExecutorService executor;
  static int port;

  /**
   * Looked up by name and by its two String parameters in start, so this signature must stay as it
   * is. With no connector set, the id is only recorded.
   */
  public static void post(String message, String rawConnectorId)
  {
    notified.add(rawConnectorId);
    if (connector != null)
      connector.notification(message, rawConnectorId);
  }

  @BeforeAll
  static void start() throws Exception
  {
    // The same port goes to the server and into every connect URL.
    port = HostingServer.freePort();
    executor = HostingServer.start(port, false, new String[0], new String[0], 1, 2, null,
        OnPremiseListenerTest.class.getMethod("post", String.class, String.class));
  }

  @AfterAll
  static void stop()
  {
    DDHybridOpConnectionSocketFactory.shutdownServer();
    executor.shutdown();
  }

  static Connection connect(String connectorId) throws SQLException
  {
    return DriverManager.getConnection("jdbc:datadirect:ddhybrid://127.0.0.1:" + port
        + ";EncryptionMethod=noEncryption;user=alice;password=wonder;databaseName=sales;connectorID=" + connectorId);
  }

  @Test
  void connectsThroughTheConnectorPlainAndOverWebSocketFrames() throws SQLException
  {
    // The same query must succeed once over plain sockets and once with WebSocket framing, so the
    // connector is replaced before each connect.
    for (boolean webSocket : new boolean[] { false, true })
    {
      connector = new Connector("alice", "200 OK", webSocket, service);
      try (Connection connection = connect(UUID.randomUUID().toString()))
      {
        // The system table counts the row for itself, so a working path returns exactly 1.
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_NAME = 'SYSTEM_TABLES'");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
      }
    }
  }

  @Test
  void healthProbeGets200AndIsClosed() throws Exception
  {
    assertEquals("HTTP/1.1 200 OK\r\n\r\n", HostingServer.probe(port, false));
  }

  @Test
  void connectorThatNoClientWaitsForGets400WithWaitingCount0() throws Exception
  {
    // Connects as a connector under the raw id plus the user name while no client waits, so the
    // listener refuses with 400 and a waiting count of 0.
    String answer = new Connector("alice", "200 OK", false, service).connect("127.0.0.1", port, false, UUID.randomUUID() + "alice");
    assertEquals("HTTP/1.1 400 Bad Request\r\nx-datadirect-opas-waiting-count:0\r\n\r\n", answer);
  }

  @Test
  void connectorAnsweringAnotherStatusFailsTheConnect()
  {
    connector = new Connector("alice", "503 Service Unavailable", false, service);
    String id = UUID.randomUUID().toString();
    // 08S01 is the SQLSTATE for a communication link failure. The message is compared in full,
    // including the connector id made of the raw id and the user.
    SQLException failed = assertThrows(SQLException.class, () -> connect(id));
    assertEquals("08S01", failed.getSQLState());
    assertEquals("[DDHybrid JDBC Driver][On-Premises Connector]On-premises connection failed with HTTP status 404: The On-Premises Connector "
        + id + "alice could not connect to data access service. Origin=On-Premises Connector.", failed.getMessage());
  }

  @Test
  void withNoConnectorTheNotificationIsSentAgainEachRetryDelayUntilTheTimeout()
  {
    // With no connector, post only records the id, so the client keeps waiting until it times out.
    connector = null;
    String id = UUID.randomUUID().toString();
    SQLException failed = assertThrows(SQLException.class, () -> connect(id));
    assertTrue(failed.getMessage().contains("The On-Premises Connector with connector ID " + id + "alice is not available or is not running."), failed.getMessage());
    // Three notifications for this id: the first one, plus one for each of the two retries before
    // the wait times out.
    assertEquals(3, notified.stream().filter(id::equals).count());
  }
}
