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
  final String sql;
  BaseData[] parameters = new BaseData[0];
  boolean[] out = new boolean[0];
  private final List<BaseData[]> rows = new ArrayList<>();

  BaseJdbcPreparedStatement(BaseJdbcConnection connection, BaseImplStatement impl, String sql)
  {
    super(connection, impl);
    this.sql = sql;
  }

  /** The value of parameter index, made when first used. */
  BaseData parameter(int index)
  {
    if (index > parameters.length)
    {
      parameters = Arrays.copyOf(parameters, index);
      out = Arrays.copyOf(out, index);
    }
    if (parameters[index - 1] == null)
      parameters[index - 1] = new BaseData();
    return parameters[index - 1];
  }

  public boolean execute() throws SQLException
  {
    impl.execute(sql, parameters, out);
    return impl.resultSet != null;
  }

  public ResultSet executeQuery() throws SQLException
  {
    execute();
    return getResultSet();
  }

  public int executeUpdate() throws SQLException
  {
    execute();
    return getUpdateCount();
  }

  public void setString(int index, String value)
  {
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
    parameter(index).setObject(value == null ? null : value.clone(), Types.VARBINARY);
  }

  public void setNull(int index, int sqlType)
  {
    parameter(index).setNull(sqlType);
  }

  public void clearParameters()
  {
    parameters = new BaseData[0];
    out = new boolean[0];
  }

  public void addBatch()
  {
    BaseData[] row = new BaseData[parameters.length];
    for (int i = 0; i < row.length; i++)
    {
      row[i] = new BaseData();
      row[i].setObject(parameters[i].getObject(), parameters[i].getSqlType());
    }
    rows.add(row);
  }

  public int[] executeBatch() throws SQLException
  {
    try
    {
      return impl.executeBatch(List.of(sql), rows);
    }
    finally
    {
      rows.clear();
    }
  }

  public void setByte(int a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
  public void setShort(int a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
  public void setLong(int a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
  public void setFloat(int a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
  public void setDouble(int a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
  public void setBigDecimal(int a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
  public void setDate(int a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(int a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(int a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setUnicodeStream"); }
  public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setObject(int a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(int a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setRef(int a0, Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException("setRef"); }
  public void setBlob(int a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setClob(int a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setArray(int a0, Array a1) throws SQLException { throw new SQLFeatureNotSupportedException("setArray"); }
  public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getMetaData"); }
  public void setDate(int a0, Date a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(int a0, Time a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setNull(int a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  public void setURL(int a0, URL a1) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
  public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getParameterMetaData"); }
  public void setRowId(int a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
  public void setNString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
  public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setNClob(int a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setSQLXML(int a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
  public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setAsciiStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setNCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setObject(int a0, Object a1, SQLType a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(int a0, Object a1, SQLType a2) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public long executeLargeUpdate() throws SQLException { throw new SQLFeatureNotSupportedException("executeLargeUpdate"); }
}
