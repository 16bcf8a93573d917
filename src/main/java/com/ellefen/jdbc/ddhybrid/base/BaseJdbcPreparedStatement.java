/*
 * Collects typed parameter values for fixed SQL text and sends the text together with the values
 * to the driver-side statement on each execute. The setters go through parameter(), which grows
 * the value array and a parallel out array in step and creates each slot on first use. addBatch
 * copies the current values into a queued row, and executeBatch sends the single SQL text with all
 * queued rows and then empties the queue. Results are read back through the inherited getResultSet
 * and getUpdateCount after impl.execute. Only string, int, boolean, byte-array and null parameters
 * are supported; the other setters throw.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The java.sql.PreparedStatement the user gets: each parameter value carries its SQL type.
 */
public class BaseJdbcPreparedStatement extends BaseJdbcStatement implements PreparedStatement
{
  /**
   * Fixed when the statement is created; every execute and batch uses this same text.
   */
  final String sql;
  /**
   * Slot i holds parameter i+1 (JDBC indexes start at 1); a slot stays null when an index below
   * the highest set one was never given a value.
   */
  BaseData[] parameters = new BaseData[0];
  /**
   * Always the same length as parameters, because both are grown and reset together; it is passed
   * to impl.execute beside the values.
   */
  boolean[] out = new boolean[0];
  /**
   * Each entry is a separate copy of the parameter values taken at addBatch time.
   */
  private final List<BaseData[]> rows = new ArrayList<>();

  BaseJdbcPreparedStatement(BaseJdbcConnection connection, BaseImplStatement impl, String sql)
  {
    super(connection, impl);
    this.sql = sql;
  }

  /** The value of parameter index, made when first used. */
  BaseData parameter(int index)
  {
    // The arrays grow only to the requested index, so setString(5, s) on a length-2 array makes
    // both arrays length 5 and leaves slots 2 and 3 null. An index of 0 or below skips this step
    // and then throws ArrayIndexOutOfBoundsException on the next line.
    if (index > parameters.length)
    {
      parameters = Arrays.copyOf(parameters, index);
      // Grown with the values so that each index still lines up with its value.
      out = Arrays.copyOf(out, index);
    }
    // An existing slot is reused, so setting the same index twice overwrites its value and type.
    if (parameters[index - 1] == null)
      parameters[index - 1] = new BaseData();
    return parameters[index - 1];
  }

  public boolean execute() throws SQLException
  {
    // The arrays are passed as they stand, including any null slots; this method does not check
    // that every parameter has been set.
    impl.execute(sql, parameters, out);
    // Reads the result set that impl left behind, so the return value is true for a query and
    // false for an update.
    return impl.resultSet != null;
  }

  public ResultSet executeQuery() throws SQLException
  {
    // The boolean from execute is ignored; the result set is read from impl afterwards.
    execute();
    return getResultSet();
  }

  public int executeUpdate() throws SQLException
  {
    // Returns whatever update count impl recorded for this execution.
    execute();
    return getUpdateCount();
  }

  public void setString(int index, String value)
  {
    // A null string is stored as null with the VARCHAR type, like any other value.
    parameter(index).setObject(value, Types.VARCHAR);
  }

  public void setInt(int index, int value)
  {
    parameter(index).setObject(value, Types.INTEGER);
  }

  public void setBoolean(int index, boolean value)
  {
    parameter(index).setObject(value, Types.BOOLEAN);
  }

  public void setBytes(int index, byte[] value)
  {
    // The array is cloned, so later changes to the caller's array do not alter the value that gets
    // sent.
    parameter(index).setObject(value == null ? null : value.clone(), Types.VARBINARY);
  }

  public void setNull(int index, int sqlType)
  {
    // Records only the SQL type; no value object is supplied.
    parameter(index).setNull(sqlType);
  }

  public void clearParameters()
  {
    // Both arrays are replaced by empty ones, so the next execute sends no parameters until they
    // are set again. Rows already queued by addBatch are kept.
    parameters = new BaseData[0];
    out = new boolean[0];
  }

  public void addBatch()
  {
    // The row has the current parameter count and gets new BaseData objects, so later setter calls
    // cannot change a queued row.
    BaseData[] row = new BaseData[parameters.length];
    for (int i = 0; i < row.length; i++)
    {
      row[i] = new BaseData();
      // If a slot below the highest set index was never set, parameters[i] is null and this line
      // throws NullPointerException.
      row[i].setObject(parameters[i].getObject(), parameters[i].getSqlType());
    }
    // The current values stay in place, so the next row needs only the indexes that change.
    rows.add(row);
  }

  public int[] executeBatch() throws SQLException
  {
    try
    {
      // A single SQL text is sent for all queued rows; the counts returned are whatever impl
      // reports.
      return impl.executeBatch(List.of(sql), rows);
    }
    finally
    {
      // The queue is emptied in finally, so rows are not sent again after either a successful or a
      // failed batch.
      rows.clear();
    }
  }

  /**
   * From here on, the remaining setters, getMetaData, getParameterMetaData and executeLargeUpdate
   * all throw SQLFeatureNotSupportedException.
   */
  public void setByte(int parameterIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
  public void setShort(int parameterIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
  public void setLong(int parameterIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
  public void setFloat(int parameterIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
  public void setDouble(int parameterIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
  public void setDate(int parameterIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(int parameterIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setUnicodeStream"); }
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(int parameterIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException("setRef"); }
  public void setBlob(int parameterIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setClob(int parameterIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException("setArray"); }
  public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getMetaData"); }
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
  public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getParameterMetaData"); }
  public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
  public void setNString(int parameterIndex, String value) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public long executeLargeUpdate() throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
}
