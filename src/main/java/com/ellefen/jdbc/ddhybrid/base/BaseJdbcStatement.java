package com.ellefen.jdbc.ddhybrid.base;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;

/**
 * The java.sql.Statement the user gets, over the driver's side of a statement; the methods the
 * driver does not support refuse.
 */
public class BaseJdbcStatement implements Statement
{
  final BaseJdbcConnection connection;
  final BaseImplStatement impl;
  final List<String> batch = new ArrayList<>();
  private boolean closed;

  BaseJdbcStatement(BaseJdbcConnection connection, BaseImplStatement impl)
  {
    this.connection = connection;
    this.impl = impl;
  }

  public boolean execute(String sql) throws SQLException
  {
    impl.execute(sql, null, null);
    return impl.resultSet != null;
  }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    execute(sql);
    return getResultSet();
  }

  public int executeUpdate(String sql) throws SQLException
  {
    execute(sql);
    return getUpdateCount();
  }

  public ResultSet getResultSet()
  {
    return impl.resultSet;
  }

  public int getUpdateCount()
  {
    return (int) impl.updateCount;
  }

  public long getLargeUpdateCount()
  {
    return impl.updateCount;
  }

  public boolean getMoreResults()
  {
    impl.resultSet = null;
    impl.updateCount = -1;
    return false;
  }

  public void addBatch(String sql)
  {
    batch.add(sql);
  }

  public void clearBatch()
  {
    batch.clear();
  }

  public int[] executeBatch() throws SQLException
  {
    try
    {
      return impl.executeBatch(batch, null);
    }
    finally
    {
      batch.clear();
    }
  }

  public void cancel() throws SQLException
  {
    impl.cancel();
  }

  public void close()
  {
    closed = true;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public SQLWarning getWarnings()
  {
    return null;
  }

  public void clearWarnings()
  {
  }

  public <T> T unwrap(Class<T> a0) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
  public boolean isWrapperFor(Class<?> a0) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }

  public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxFieldSize"); }
  public void setMaxFieldSize(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setMaxFieldSize"); }
  public int getMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxRows"); }
  public void setMaxRows(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setMaxRows"); }
  public void setEscapeProcessing(boolean a0) throws SQLException { throw new SQLFeatureNotSupportedException("setEscapeProcessing"); }
  public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException("getQueryTimeout"); }
  public void setQueryTimeout(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setQueryTimeout"); }
  public void setCursorName(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("setCursorName"); }
  public void setFetchDirection(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setFetchDirection"); }
  public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException("getFetchDirection"); }
  public void setFetchSize(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setFetchSize"); }
  public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException("getFetchSize"); }
  public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException("getResultSetConcurrency"); }
  public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException("getResultSetType"); }
  public boolean getMoreResults(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getMoreResults"); }
  public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException("getGeneratedKeys"); }
  public int executeUpdate(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeUpdate"); }
  public int executeUpdate(String a0, int[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeUpdate"); }
  public int executeUpdate(String a0, String[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeUpdate"); }
  public boolean execute(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("execute"); }
  public boolean execute(String a0, int[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("execute"); }
  public boolean execute(String a0, String[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("execute"); }
  public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getResultSetHoldability"); }
  public void setPoolable(boolean a0) throws SQLException { throw new SQLFeatureNotSupportedException("setPoolable"); }
  public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException("isPoolable"); }
  public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException("closeOnCompletion"); }
  public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException("isCloseOnCompletion"); }
  public void setLargeMaxRows(long a0) throws SQLException { throw new SQLFeatureNotSupportedException("setLargeMaxRows"); }
  public long getLargeMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException("getLargeMaxRows"); }
  public long[] executeLargeBatch() throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeBatch"); }
  public long executeLargeUpdate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
  public long executeLargeUpdate(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
  public long executeLargeUpdate(String a0, int[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
  public long executeLargeUpdate(String a0, String[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
  public String enquoteLiteral(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("enquoteLiteral"); }
  public String enquoteIdentifier(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("enquoteIdentifier"); }
  public boolean isSimpleIdentifier(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("isSimpleIdentifier"); }
  public String enquoteNCharLiteral(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("enquoteNCharLiteral"); }
}
