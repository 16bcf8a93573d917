/*
 * Runs the driver against one in-process SQL service for the class. It checks login by password or
 * token, the refusals for missing or bad properties, the login version fallback, property defaults
 * and the defaults file, and transaction settings reaching the service's session connection. It
 * also covers failover after dropped sessions, warnings, logout on close and the debug timeout
 * log. Tests read the service's session connections directly, so each test closes what it opens.
 */
package com.ellefen.jdbc.ddhybrid;

import cloudsql.CloudSqlService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest
{
  static CloudSqlService service;
  static String url;

  @BeforeAll
  static void start() throws Exception
  {
    // Version 13, one user with a password, token tok-1 mapped to alice, and one data source named
    // sales.
    service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of("tok-1", "alice"), Set.of("sales"));
    // start(0) returns the port the service listens on, which goes into the shared URL.
    url = "jdbc:datadirect:ddhybrid://127.0.0.1:" + service.start(0) + ";EncryptionMethod=noEncryption";
  }

  @AfterAll
  static void stop()
  {
    service.stop();
  }

  static Connection connect(String more) throws SQLException
  {
    return DriverManager.getConnection(url + ";" + more);
  }

  static Connection connect() throws SQLException
  {
    return connect("user=alice;password=wonder;databaseName=sales");
  }

  /**
   * If the connect unexpectedly succeeds, the connection is closed and assertThrows fails.
   * Otherwise the refusal message is returned.
   */
  static String refusal(String more)
  {
    return assertThrows(SQLException.class, () -> connect(more).close()).getMessage();
  }

  @Test
  void connectsByPasswordOrTokenAndRefusesWhatIsMissingOrWrong() throws SQLException
  {
    connect().close();
    connect("AuthToken=tok-1;databaseName=sales").close();
    // 28000 is the SQLSTATE for invalid authorization.
    SQLException refused = assertThrows(SQLException.class, () -> connect("user=alice;password=nope;databaseName=sales"));
    assertEquals("28000", refused.getSQLState());
    assertTrue(refused.getMessage().contains("Invalid user name"), refused.getMessage());
    // Each refusal message must name the missing or wrong property, down to the rejected value for
    // TransactionMode and EncryptionMethod.
    assertTrue(refusal("user=alice;databaseName=sales").contains("password"));
    assertTrue(refusal("databaseName=sales").contains("user"));
    assertTrue(refusal("user=alice;password=wonder").contains("HybridDataPipelineDataSource"));
    assertTrue(refusal("user=alice;password=wonder;databaseName=other").contains("Unknown data source"));
    assertTrue(refusal("user=alice;password=wonder;databaseName=sales;TransactionMode=Sometimes").contains("TransactionMode=Sometimes"));
    assertTrue(refusal("user=alice;password=wonder;databaseName=sales;EncryptionMethod=rot13").contains("EncryptionMethod=rot13"));
    // With no host after the slashes, the refusal names serverName.
    SQLException noServer = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:datadirect:ddhybrid://;user=alice;password=wonder;databaseName=sales"));
    assertTrue(noServer.getMessage().contains("serverName"));
  }

  @Test
  void retriesTheLoginWithTheVersionTheServiceSpeaks() throws Exception
  {
    // Services speaking versions 12 and 11 still accept the login, so the driver must retry it at
    // the lower version. setCatalog then works at 12 and is refused as an older version at 11.
    for (int version : new int[] { 12, 11 })
    {
      CloudSqlService older = new CloudSqlService(version, Map.of("alice", "wonder"), Map.of(), Set.of("sales"));
      String olderUrl = "jdbc:datadirect:ddhybrid://127.0.0.1:" + older.start(0) + ";EncryptionMethod=noEncryption;user=alice;password=wonder;databaseName=sales";
      try (Connection connection = DriverManager.getConnection(olderUrl))
      {
        if (version == 12)
        {
          connection.setCatalog("PUBLIC");
          assertEquals("PUBLIC", connection.getCatalog());
        }
        else
          assertTrue(assertThrows(SQLException.class, () -> connection.setCatalog("PUBLIC")).getMessage().contains("older version"));
      }
      finally
      {
        older.stop();
      }
    }
  }

  @Test
  void propertyInfoGivesTheDefaultsAndTheDefaultsFileChangesThem() throws Exception
  {
    // Properties with a null value are dropped, since Collectors.toMap throws on null values.
    Function<DriverPropertyInfo[], Map<String, String>> values = infos -> Arrays.stream(infos).filter(i -> i.value != null).collect(Collectors.toMap(i -> i.name, i -> i.value));
    // Without a defaults file, the port is 443, the WebSocket timeout 120000 and the transaction
    // mode Transactions.
    Map<String, String> defaults = values.apply(new DDHybridDriver().getPropertyInfo("jdbc:datadirect:ddhybrid://;EncryptionMethod=noEncryption", null));
    assertEquals("443", defaults.get("portNumber"));
    assertEquals("120000", defaults.get("wstimeout"));
    assertEquals("Transactions", defaults.get("transactionmode"));
    // The file goes two directories above the class file. This only works when classes load from a
    // directory, since new File on a jar URI throws.
    File file = new File(new File(DDHybridImplConnection.class.getResource("DDHybridImplConnection.class").toURI()).getParentFile().getParentFile(), "hybridDefaults.properties");
    try (FileWriter writer = new FileWriter(file))
    {
      writer.write("serverName=data.example\nportNumber=8443\nencryptionMethod=SSL\n");
    }
    try
    {
      // This URL has no EncryptionMethod, so all three values checked come from the file.
      Map<String, String> changed = values.apply(new DDHybridDriver().getPropertyInfo("jdbc:datadirect:ddhybrid://", null));
      assertEquals("data.example", changed.get("serverName"));
      assertEquals("8443", changed.get("portNumber"));
      assertEquals("SSL", changed.get("encryptionMethod"));
    }
    finally
    {
      // Deleted in finally so that other tests see the built-in defaults again.
      file.delete();
    }
  }

  @Test
  void transactionsReachTheSessionConnection() throws SQLException
  {
    try (Connection connection = connect())
    {
      // The service is expected to hold exactly this one session, so the changes below can be read
      // on its connection directly.
      Connection session = service.sessionConnections().iterator().next();
      connection.setAutoCommit(false);
      assertFalse(session.getAutoCommit());
      connection.commit();
      connection.rollback();
      connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, session.getTransactionIsolation());
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, connection.getTransactionIsolation());
      connection.setAutoCommit(true);
      assertTrue(session.getAutoCommit());
    }
    try (Connection noTransactions = connect("user=alice;password=wonder;databaseName=sales;TransactionMode=NoTransactions"))
    {
      // With NoTransactions, turning auto-commit off is refused as HYC00, optional feature not
      // implemented.
      assertEquals("HYC00", assertThrows(SQLException.class, () -> noTransactions.setAutoCommit(false)).getSQLState());
    }
    try (Connection ignore = connect("user=alice;password=wonder;databaseName=sales;TransactionMode=Ignore"))
    {
      // With Ignore, a rollback is refused as 25000, invalid transaction state.
      assertEquals("25000", assertThrows(SQLException.class, ignore::rollback).getSQLState());
    }
  }

  @Test
  void failoverLogsInAgainAndWarns() throws SQLException
  {
    try (Connection connection = connect())
    {
      // Dropping all sessions makes the next call log in again. The isolation level must reach the
      // new session, and the warning chain reports the new session and then the retry count.
      service.dropSessions();
      connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      assertEquals(1, service.sessionConnections().size());
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, service.sessionConnections().iterator().next().getTransactionIsolation());
      SQLWarning warning = connection.getWarnings();
      assertTrue(warning.getMessage().contains("new session"), warning.getMessage());
      assertTrue(warning.getNextWarning().getMessage().contains("1 login retries"));
    }
  }

  @Test
  void serviceWarningReachesTheConnection() throws SQLException
  {
    try (Connection connection = connect())
    {
      assertNull(connection.getWarnings());
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      // Level 1 is TRANSACTION_READ_UNCOMMITTED. The service warns instead of failing, and that
      // warning reaches the connection.
      assertTrue(connection.getWarnings().getMessage().contains("Isolation level 1 is not supported"));
    }
  }

  @Test
  void closeLogsOut() throws SQLException
  {
    Connection connection = connect();
    assertEquals(1, service.sessionConnections().size());
    // Closing logs out, taking the session count from 1 to 0.
    connection.close();
    assertEquals(0, service.sessionConnections().size());
  }

  @Test
  void debugTimeoutWritesTheTimeoutLog() throws SQLException
  {
    List<String> records = new ArrayList<>();
    Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid");
    Handler handler = new Handler()
    {
      public void publish(LogRecord record) { records.add(record.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    // CONFIG is low enough for the open() record to be published. setLevel(null) afterwards makes
    // the logger inherit its parent's level again.
    logger.setLevel(Level.CONFIG);
    logger.addHandler(handler);
    try
    {
      connect("user=alice;password=wonder;databaseName=sales;debugTimeout=1;wstimeout=5000").close();
    }
    finally
    {
      logger.removeHandler(handler);
      logger.setLevel(null);
    }
    // wsRetryCount=3 is not set in the URL, so it is the default. The thread id matches because
    // connect runs on the test thread.
    assertTrue(records.contains("open() [debugTimeout=1] [wsTimeout=5000] [wsRetryCount=3] [processName=" + java.lang.management.ManagementFactory.getRuntimeMXBean().getName() + "] [thread=" + Thread.currentThread().getId() + "]"), records.toString());
  }
}
