package com.ellefen.jdbc.ddhybrid.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The driver's side of a connection: the hooks that BaseJdbcConnection maps the java.sql calls
 * onto, and the state those hooks share.
 */
public abstract class BaseImplConnection
{
  public BaseConnectProperties connectProperties;
  public BaseExceptions exceptions;
  public BaseWarnings warnings;
  public BaseConnection baseConnection;
  /** Handed to the data objects the driver makes. */
  public BaseConnection dataContext;
  public int requestSequence;
  public boolean serverOptionEnabled;
  protected int serverSetting;

  void open(BaseConnection connection, BaseConnectProperties properties)
  {
    baseConnection = connection;
    dataContext = connection;
    connectProperties = properties;
    exceptions = connection.exceptions;
    warnings = connection.getWarnings();
  }

  protected abstract void addDriverProperties(BaseDriverPropertyInfos infos);

  public abstract void connectInternal() throws SQLException;

  protected abstract BaseImplDatabaseMetaData getImplDatabaseMetaData() throws SQLException;

  protected boolean isSessionAware()
  {
    return false;
  }

  public boolean supportsSessionReuse()
  {
    return false;
  }

  public int getDefaultIsolationLevel()
  {
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  protected abstract void setCatalog(String catalog) throws SQLException;

  protected abstract String getCatalog() throws SQLException;

  public abstract void close() throws SQLException;

  protected abstract void beginTransaction() throws SQLException;

  protected abstract void commitTransaction() throws SQLException;

  protected abstract void rollbackTransaction() throws SQLException;

  protected abstract void endTransaction() throws SQLException;

  protected abstract int getTransactionIsolation() throws SQLException;

  protected abstract void setTransactionIsolation(int level) throws SQLException;

  public boolean supportsTransactions()
  {
    return false;
  }

  protected abstract BaseImplStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

  /** The data object for a value of the given wire type. */
  public BaseData createDataObject(int type, BaseColumnInfo column)
  {
    throw new IllegalArgumentException("Unknown data type " + type);
  }

  public int[] getServerLimits() throws SQLException
  {
    return null;
  }

  /** The setting the service's protocol settings give at login. */
  protected void applyServerSetting(int setting)
  {
    serverSetting = setting;
  }
}
