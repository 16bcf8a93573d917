/*
 * Presents a driver-side connection (impl) as a java.sql.Connection, with the BaseConnection
 * supplying the warning chain. Auto-commit is a flag kept here: switching it off calls
 * beginTransaction on impl and switching it back on calls endTransaction, while commit and
 * rollback pass straight through. Statements are always created forward-only and read-only through
 * impl.createStatement and wrapped in the JDBC statement classes, which keep a reference back to
 * this object. Every overload or feature beyond these throws SQLFeatureNotSupportedException,
 * except the client-info setters, which throw SQLClientInfoException.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection the user gets. It maps the JDBC calls onto the hooks of the driver's
 * side of the connection; the methods the driver does not support refuse.
 */
public class BaseJdbcConnection implements Connection
{
  /**
   * Supplies the warning chain that getWarnings and clearWarnings read and reset; it is not asked
   * for anything else here.
   */
  final BaseConnection connection;
  /**
   * The driver-side connection that every supported call is forwarded to; it is package-private,
   * so statement wrappers in this package can reach it.
   */
  final BaseImplConnection impl;
  /**
   * Starts true, matching the JDBC default for a new connection; it is never read back from impl,
   * so it only reflects calls made through setAutoCommit.
   */
  private boolean autoCommit = true;
  /**
   * Set once by close and never reset, so impl.close runs at most once through this wrapper.
   */
  private boolean closed;

  BaseJdbcConnection(BaseConnection connection, BaseImplConnection impl)
  {
    this.connection = connection;
    this.impl = impl;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    // Only a real change reaches impl, so calling setAutoCommit(false) twice begins just one
    // transaction.
    if (autoCommit != this.autoCommit)
    {
      // For example, true to false calls beginTransaction, and false back to true calls
      // endTransaction.
      if (autoCommit)
        impl.endTransaction();
      else
        impl.beginTransaction();
      // The flag changes only after the impl call returns; if that call throws, the old value
      // stays, and a retry calls impl again.
      this.autoCommit = autoCommit;
    }
  }

  public boolean getAutoCommit()
  {
    return autoCommit;
  }

  public void commit() throws SQLException
  {
    // Forwarded as is, with no check of autoCommit or closed here, so any such rule is left to
    // impl.
    impl.commitTransaction();
  }

  public void rollback() throws SQLException
  {
    impl.rollbackTransaction();
  }

  /**
   * Repeated calls are no-ops after the first one.
   */
  public void close() throws SQLException
  {
    if (!closed)
    {
      // The flag is set before impl.close, so if impl.close throws, the wrapper still reports
      // closed and later calls do not retry.
      closed = true;
      impl.close();
    }
  }

  public boolean isClosed()
  {
    // Reports only this wrapper's own close, not any state held by impl.
    return closed;
  }

  public void setCatalog(String catalog) throws SQLException
  {
    impl.setCatalog(catalog);
  }

  public String getCatalog() throws SQLException
  {
    return impl.getCatalog();
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    // The level is one of the Connection TRANSACTION_ constants as the caller passes it; this
    // class does not validate it.
    impl.setTransactionIsolation(level);
  }

  public int getTransactionIsolation() throws SQLException
  {
    return impl.getTransactionIsolation();
  }

  public SQLWarning getWarnings()
  {
    // Returns the head of the chain, or null when no warning has been added since the last clear.
    return connection.getWarnings().get();
  }

  public void clearWarnings()
  {
    // Drops the whole chain at once, since the chain holds only its first warning.
    connection.getWarnings().clear();
  }

  public Statement createStatement() throws SQLException
  {
    // This no-argument form always asks for forward-only, read-only results; the overloads that
    // take a type or concurrency throw instead of passing them on.
    return new BaseJdbcStatement(this, impl.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    // The SQL is stored in the wrapper, not in the impl statement, and is sent only when the
    // statement executes.
    return new BaseJdbcPreparedStatement(this, impl.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY), sql);
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    return new BaseJdbcCallableStatement(this, impl.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY), sql);
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    // A new metadata wrapper is built on each call around impl's metadata object.
    return new BaseDatabaseMetaData(this, impl.getImplDatabaseMetaData());
  }

  /**
   * These throw rather than return false, so callers probing for wrapped types get an exception.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }

  public String nativeSQL(String sql) throws SQLException { throw new SQLFeatureNotSupportedException("nativeSQL"); }
  public void setReadOnly(boolean readOnly) throws SQLException { throw new SQLFeatureNotSupportedException("setReadOnly"); }
  public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException("isReadOnly"); }
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException("createStatement"); }
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException("prepareStatement"); }
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException("prepareCall"); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException("getTypeMap"); }
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("setTypeMap"); }
  public void setHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException("setHoldability"); }
  public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getHoldability"); }
  public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException("setSavepoint"); }
  public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException("setSavepoint"); }
  public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException("rollback"); }
  public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException("releaseSavepoint"); }
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException("createStatement"); }
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException("prepareStatement"); }
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException("prepareCall"); }
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException("prepareStatement"); }
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException("prepareStatement"); }
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException("prepareStatement"); }
  public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException("createClob"); }
  public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException("createBlob"); }
  public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException("createNClob"); }
  public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException("createSQLXML"); }
  public boolean isValid(int timeout) throws SQLException { throw new SQLFeatureNotSupportedException("isValid"); }
  /**
   * The client-info setters throw SQLClientInfoException, because the interface declares only that
   * checked type for them.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getClientInfo"); }
  public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException("getClientInfo"); }
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException("createArrayOf"); }
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException("createStruct"); }
  public void setSchema(String schema) throws SQLException { throw new SQLFeatureNotSupportedException("setSchema"); }
  public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException("getSchema"); }
  public void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException("abort"); }
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException("setNetworkTimeout"); }
  public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException("getNetworkTimeout"); }
  public void beginRequest() throws SQLException { throw new SQLFeatureNotSupportedException("beginRequest"); }
  public void endRequest() throws SQLException { throw new SQLFeatureNotSupportedException("endRequest"); }
  public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout) throws SQLException { throw new SQLFeatureNotSupportedException("setShardingKeyIfValid"); }
  public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout) throws SQLException { throw new SQLFeatureNotSupportedException("setShardingKeyIfValid"); }
  public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey) throws SQLException { throw new SQLFeatureNotSupportedException("setShardingKey"); }
  public void setShardingKey(ShardingKey shardingKey) throws SQLException { throw new SQLFeatureNotSupportedException("setShardingKey"); }
}
