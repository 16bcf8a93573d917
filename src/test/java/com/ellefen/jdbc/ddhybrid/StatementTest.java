/*
 * Runs statements through the driver against one in-process SQL service for the class and reads
 * the results back. It covers every column type a select returns, prepared parameters including
 * nulls and reused byte arrays, and failover of statements to a new session. It also covers calls
 * with out parameters, manual commit, batches that fail midway, cancel from another thread,
 * catalog functions and error state. The URL already holds the login, so connect only appends
 * extra properties.
 */
package com.ellefen.jdbc.ddhybrid;

import cloudsql.CloudSqlService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class StatementTest
{
  static CloudSqlService service;
  static String url;

  @BeforeAll
  static void start() throws Exception
  {
    service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("stmts"));
    // Any property added by connect must start with a semicolon, since this URL ends without one.
    url = "jdbc:datadirect:ddhybrid://127.0.0.1:" + service.start(0) + ";EncryptionMethod=noEncryption;user=alice;password=wonder;databaseName=stmts";
  }

  @AfterAll
  static void stop()
  {
    service.stop();
  }

  static Connection connect(String more) throws SQLException
  {
    return DriverManager.getConnection(url + more);
  }

  /**
   * Drains the result set to its end, collecting one column by label in row order.
   */
  static List<String> column(ResultSet rs, String label) throws SQLException
  {
    List<String> values = new ArrayList<>();
    while (rs.next())
      values.add(rs.getString(label));
    return values;
  }

  @Test
  void updatesCountAndSelectReadsEveryWireType() throws SQLException
  {
    // Thresholds of 10 and 4 put ls (20) and lvb (10) above them and s (5) and vb (3) below, so
    // both sides of each threshold are read back.
    try (Connection connection = connect(";varcharToLongThreshold=10;varbinaryToLongThreshold=4"); Statement statement = connection.createStatement())
    {
      assertEquals(0, statement.executeUpdate("CREATE TABLE alltypes (s VARCHAR(5), ls VARCHAR(20), i INTEGER, d DOUBLE, sm SMALLINT, b BOOLEAN, bi BIGINT, cl CLOB, ti TINYINT, bl BLOB,"
          + " ts TIMESTAMP, tz TIMESTAMP WITH TIME ZONE, dt DATE, tm TIME, de DECIMAL(10,2), vb VARBINARY(3), lvb VARBINARY(10))"));
      assertEquals(1, statement.executeUpdate("INSERT INTO alltypes VALUES ('ab', 'long text', -7, 2.5, 300, TRUE, 9000000000, 'clob', 5, X'0102',"
          + " TIMESTAMP '2024-01-02 03:04:05.5', TIMESTAMP '2024-01-02 03:04:05+02:00', DATE '2024-01-02', TIME '03:04:05', 12.34, X'AB', X'0102030405')"));
      // The second row has every column null. ORDER BY s NULLS LAST keeps the full row first.
      assertEquals(1, statement.executeUpdate("INSERT INTO alltypes (s) VALUES (NULL)"));
      assertEquals(2, statement.executeUpdate("UPDATE alltypes SET i = i"));
      ResultSet rs = statement.executeQuery("SELECT * FROM alltypes ORDER BY s NULLS LAST");
      ResultSetMetaData meta = rs.getMetaData();
      assertEquals(17, meta.getColumnCount());
      assertEquals("LS", meta.getColumnLabel(2));
      // ls still reports VARCHAR although its length is above the threshold.
      assertEquals(Types.VARCHAR, meta.getColumnType(2));
      assertEquals(Types.DECIMAL, meta.getColumnType(15));
      assertEquals(2, meta.getScale(15));
      assertTrue(rs.next());
      assertEquals("ab", rs.getString(1));
      assertEquals("long text", rs.getString(2));
      assertEquals(-7, rs.getInt(3));
      assertEquals(2.5, rs.getDouble(4));
      assertEquals(300, rs.getShort(5));
      assertTrue(rs.getBoolean(6));
      assertEquals(9000000000L, rs.getLong(7));
      assertEquals("clob", rs.getString(8));
      assertEquals(5, rs.getByte(9));
      assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(10));
      assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(11));
      // 03:04:05 at +02:00 is 01:04:05 UTC, so the instant is compared, not the local reading.
      assertEquals(java.time.Instant.parse("2024-01-02T01:04:05Z"), rs.getTimestamp(12).toInstant());
      assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getDate(13));
      assertEquals(java.sql.Time.valueOf("03:04:05"), rs.getTime(14));
      assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(15));
      assertArrayEquals(new byte[] { (byte) 0xAB }, rs.getBytes(16));
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, rs.getBytes(17));
      assertTrue(rs.next());
      // Every column of the second row must read as null, and wasNull must confirm each one.
      for (int i = 1; i <= 17; i++)
      {
        assertNull(rs.getObject(i), "column " + i);
        assertTrue(rs.wasNull());
      }
      assertFalse(rs.next());
      assertEquals(2, statement.executeUpdate("DELETE FROM alltypes"));
    }
  }

  @Test
  void preparedParametersRepeatAndNull() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      connection.createStatement().execute("CREATE TABLE params (n INTEGER, b BOOLEAN, bin VARBINARY(8), s VARCHAR(10))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO params VALUES (?, ?, ?, ?)");
      // Rows 1 and 2 bind values. Row 3 binds nulls by type to the same positions.
      for (int n = 1; n <= 3; n++)
      {
        insert.setInt(1, n);
        if (n < 3)
        {
          insert.setBoolean(2, n == 1);
          insert.setBytes(3, new byte[] { 9, 8, 7 });
          insert.setString(4, "row" + n);
        }
        else
        {
          insert.setNull(2, Types.BOOLEAN);
          insert.setNull(3, Types.VARBINARY);
          insert.setNull(4, Types.VARCHAR);
        }
        assertEquals(1, insert.executeUpdate());
      }
      ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM params ORDER BY n");
      for (int n = 1; n <= 3; n++)
      {
        assertTrue(rs.next());
        assertEquals(n, rs.getInt(1));
        assertEquals(n == 1, rs.getBoolean(2));
        // getBoolean returns false for null, so only wasNull tells row 3 apart from row 2.
        assertEquals(n == 3, rs.wasNull());
        assertArrayEquals(n < 3 ? new byte[] { 9, 8, 7 } : null, rs.getBytes(3));
        assertEquals(n < 3 ? "row" + n : null, rs.getString(4));
      }
    }
  }

  @Test
  void refilledBytesGoOutAsBound() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      connection.createStatement().execute("CREATE TABLE refill (bin VARBINARY(3))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO refill VALUES (?)");
      byte[] bytes = { 1, 2, 3 };
      // The same array is bound each time with its first byte raised by 10, giving 1, 11 and 21.
      // Each execution must send the contents at the time of that call, not treat them as a
      // repeat.
      for (int i = 0; i < 3; i++, bytes[0] += 10)
      {
        insert.setBytes(1, bytes);
        insert.executeUpdate();
      }
      ResultSet rs = connection.createStatement().executeQuery("SELECT bin FROM refill");
      for (int first : new int[] { 1, 11, 21 })
      {
        assertTrue(rs.next());
        assertArrayEquals(new byte[] { (byte) first, 2, 3 }, rs.getBytes(1));
      }
    }
  }

  @Test
  void statementsFailOverToANewSession() throws SQLException
  {
    try (Connection connection = connect(""); Statement statement = connection.createStatement())
    {
      statement.executeUpdate("CREATE TABLE crate (id INTEGER, label VARCHAR(10), bin VARBINARY(3))");
      statement.executeUpdate("INSERT INTO crate (id, label) VALUES (1, 'pears'), (2, 'figs')");
      // With the session gone, the next query must log in again and still see both rows, leaving
      // two chained warnings.
      service.dropSessions();
      assertEquals(List.of("pears", "figs"), column(statement.executeQuery("SELECT id, label FROM crate ORDER BY id"), "label"));
      SQLWarning warning = connection.getWarnings();
      assertTrue(warning.getMessage().contains("new session"), warning.getMessage());
      assertTrue(warning.getNextWarning().getMessage().contains("1 login retries"));
      service.dropSessions();
      assertEquals(2, statement.executeUpdate("UPDATE crate SET label = 'kept'"));
      // The first execution binds the bytes. The batched row then changes only the id, so the
      // bytes are unchanged when the session is dropped before executeBatch.
      PreparedStatement update = connection.prepareStatement("UPDATE crate SET bin = ? WHERE id = ?");
      update.setBytes(1, new byte[] { 4, 5, 6 });
      update.setInt(2, 1);
      update.executeUpdate();
      update.setInt(2, 2);
      update.addBatch();
      service.dropSessions();
      assertArrayEquals(new int[] { 1 }, update.executeBatch(), "the new session gets the bytes, not the repeat marker");
      ResultSet rs = statement.executeQuery("SELECT label, bin FROM crate WHERE bin = X'040506'");
      // Both rows now carry the bytes and the label kept.
      assertEquals(List.of("kept", "kept"), column(rs, "label"));
    }
  }

  @Test
  void callReturnsItsOutParameter() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      // The procedure doubles its input, so 21 comes back as 42 in the registered out parameter.
      connection.createStatement().execute("CREATE PROCEDURE twice(IN a INTEGER, OUT b INTEGER) BEGIN ATOMIC SET b = a * 2; END");
      CallableStatement call = connection.prepareCall("{call twice(?, ?)}");
      call.setInt(1, 21);
      call.registerOutParameter(2, Types.INTEGER);
      call.execute();
      assertEquals(42, call.getInt(2));
      assertFalse(call.wasNull());
    }
  }

  @Test
  void manualCommitKeepsAndRollbackRemoves() throws SQLException
  {
    // A second connection reads the table and sees only what the writer committed: 1 was
    // committed, 2 was rolled back.
    try (Connection writer = connect(""); Connection reader = connect(""))
    {
      writer.createStatement().execute("CREATE TABLE tx (n INTEGER)");
      writer.setAutoCommit(false);
      writer.createStatement().executeUpdate("INSERT INTO tx VALUES (1)");
      writer.commit();
      writer.createStatement().executeUpdate("INSERT INTO tx VALUES (2)");
      writer.rollback();
      writer.setAutoCommit(true);
      // Unquoted names fold to upper case, hence the label N.
      assertEquals(List.of("1"), column(reader.createStatement().executeQuery("SELECT n FROM tx"), "N"));
    }
  }

  @Test
  void batchFailureGivesTheCountsBeforeIt() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      Statement statement = connection.createStatement();
      statement.execute("CREATE TABLE batch (n INTEGER PRIMARY KEY)");
      statement.addBatch("INSERT INTO batch VALUES (1)");
      statement.addBatch("INSERT INTO batch VALUES (2)");
      // This third insert repeats key 1 and fails with 23505, a unique violation. The counts cover
      // only the two inserts before it, and the fourth is never run.
      statement.addBatch("INSERT INTO batch VALUES (1)");
      statement.addBatch("INSERT INTO batch VALUES (3)");
      BatchUpdateException plain = assertThrows(BatchUpdateException.class, statement::executeBatch);
      assertArrayEquals(new int[] { 1, 1 }, plain.getUpdateCounts());
      assertEquals("23505", plain.getSQLState());

      PreparedStatement insert = connection.prepareStatement("INSERT INTO batch VALUES (?)");
      for (int n : new int[] { 4, 5 })
      {
        insert.setInt(1, n);
        insert.addBatch();
      }
      assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
      insert.setInt(1, 6);
      insert.addBatch();
      insert.setInt(1, 4);
      insert.addBatch();
      // Key 4 already exists, so only the insert of 6 is counted.
      assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, insert::executeBatch).getUpdateCounts());
    }
  }

  @Test
  void cancelFromAnotherThreadCancelsTheTransaction() throws Exception
  {
    try (Connection connection = connect(""))
    {
      // Manual commit is on, so the cancel leaves a transaction state behind that commit reports.
      connection.setAutoCommit(false);
      Statement statement = connection.createStatement();
      CompletableFuture<ResultSet> running = CompletableFuture.supplyAsync(() -> {
        try
        {
          // A cross join over the system catalog runs long enough to be cancelled.
          return statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS a, INFORMATION_SCHEMA.COLUMNS b, INFORMATION_SCHEMA.SYSTEM_TABLES c");
        }
        catch (SQLException e)
        {
          throw new RuntimeException(e);
        }
      });
      // Gives the query time to reach the service before the cancel is sent.
      Thread.sleep(500);
      statement.cancel();
      // The SQLException sits two levels down, because join wraps the RuntimeException thrown in
      // the lambda.
      SQLException canceled = (SQLException) assertThrows(Exception.class, running::join).getCause().getCause();
      assertEquals(DDHybridImplConnection.ERROR_CODE_CANCELED, canceled.getErrorCode());
      // After the cancel, commit fails with the canceled code until a rollback clears the state.
      // The commit after that succeeds.
      SQLException next = assertThrows(SQLException.class, connection::commit);
      assertEquals(DDHybridImplConnection.ERROR_CODE_CANCELED, next.getErrorCode());
      assertTrue(next.getMessage().contains("canceled"));
      connection.rollback();
      connection.commit();
    }
  }

  @Test
  void catalogFunctionsAnswerFromTheService() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      Statement statement = connection.createStatement();
      statement.execute("CREATE TABLE parent (id INTEGER PRIMARY KEY, name VARCHAR(10))");
      statement.execute("CREATE TABLE child (id INTEGER, parent_id INTEGER REFERENCES parent(id))");
      statement.execute("CREATE VIEW parent_names AS SELECT name FROM parent");
      statement.execute("CREATE PROCEDURE touch(IN a INTEGER) BEGIN ATOMIC DECLARE b INTEGER; SET b = a; END");
      DatabaseMetaData meta = connection.getMetaData();
      // Names come back in upper case, and CHILD sorts before PARENT.
      assertEquals(List.of("CHILD", "PARENT"), column(meta.getTables(null, "PUBLIC", "%", new String[] { "TABLE" }), "TABLE_NAME"));
      assertEquals(List.of("PARENT_NAMES"), column(meta.getTables(null, "PUBLIC", "PARENT%", new String[] { "VIEW" }), "TABLE_NAME"));
      assertEquals(List.of("ID", "NAME"), column(meta.getColumns(null, "PUBLIC", "PARENT", "%"), "COLUMN_NAME"));
      assertEquals(List.of("TOUCH"), column(meta.getProcedures(null, "PUBLIC", "TOUCH"), "PROCEDURE_NAME"));
      // Only the parameter A is listed. B is a local variable inside the body.
      assertEquals(List.of("A"), column(meta.getProcedureColumns(null, "PUBLIC", "TOUCH", "%"), "COLUMN_NAME"));
      assertTrue(column(meta.getTypeInfo(), "TYPE_NAME").contains("VARCHAR"));
      ResultSet keys = meta.getImportedKeys(null, "PUBLIC", "CHILD");
      assertTrue(keys.next());
      assertEquals("PARENT", keys.getString("PKTABLE_NAME"));
      assertEquals("PARENT_ID", keys.getString("FKCOLUMN_NAME"));
    }
  }

  @Test
  void sqlErrorKeepsItsStateAndCode() throws SQLException
  {
    try (Connection connection = connect(""))
    {
      SQLException e = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM missing_table"));
      // A missing table gives SQLSTATE 42501 with vendor code -5501, and the message names the
      // table in upper case.
      assertEquals("42501", e.getSQLState());
      assertEquals(-5501, e.getErrorCode());
      assertTrue(e.getMessage().contains("MISSING_TABLE"));
    }
  }
}
