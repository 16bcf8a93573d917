package com.ellefen.jdbc.ddhybrid.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement the user gets: registered OUT parameters come back with the
 * execution.
 */
public class BaseJdbcCallableStatement extends BaseJdbcPreparedStatement implements CallableStatement
{
  private Object last;

  BaseJdbcCallableStatement(BaseJdbcConnection connection, BaseImplStatement impl, String sql)
  {
    super(connection, impl, sql);
  }

  public void registerOutParameter(int index, int sqlType)
  {
    BaseData value = parameter(index);
    out[index - 1] = true;
    if (value.getObject() == null)
      value.setNull(sqlType);
  }

  public Object getObject(int index)
  {
    return last = impl.outValues[index - 1].getObject();
  }

  public boolean wasNull()
  {
    return last == null;
  }

  public int getInt(int index)
  {
    Object value = getObject(index);
    return value == null ? 0 : ((Number) value).intValue();
  }

  public String getString(int index)
  {
    Object value = getObject(index);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(int index)
  {
    return Boolean.TRUE.equals(getObject(index));
  }

  public byte[] getBytes(int index)
  {
    return (byte[]) getObject(index);
  }

  public void registerOutParameter(int a0, int a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public byte getByte(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
  public short getShort(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
  public long getLong(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
  public float getFloat(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
  public double getDouble(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
  public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  public Date getDate(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public BigDecimal getBigDecimal(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public Ref getRef(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
  public Blob getBlob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
  public Clob getClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
  public Array getArray(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
  public Date getDate(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public void registerOutParameter(int a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public URL getURL(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
  public void setURL(String a0, URL a1) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
  public void setNull(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  public void setBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBoolean"); }
  public void setByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
  public void setShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
  public void setInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("setInt"); }
  public void setLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
  public void setFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
  public void setDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
  public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
  public void setString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("setString"); }
  public void setBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
  public void setDate(String a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(String a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setNull(String a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  public String getString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
  public boolean getBoolean(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
  public byte getByte(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
  public short getShort(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
  public int getInt(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
  public long getLong(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
  public float getFloat(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
  public double getDouble(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
  public byte[] getBytes(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
  public Date getDate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public Object getObject(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public BigDecimal getBigDecimal(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public Ref getRef(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
  public Blob getBlob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
  public Clob getClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
  public Array getArray(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
  public Date getDate(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public URL getURL(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
  public RowId getRowId(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
  public RowId getRowId(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
  public void setRowId(String a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
  public void setNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
  public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setNClob(String a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public NClob getNClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
  public NClob getNClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
  public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
  public SQLXML getSQLXML(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
  public SQLXML getSQLXML(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
  public String getNString(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
  public String getNString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
  public Reader getNCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
  public Reader getNCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
  public Reader getCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
  public Reader getCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
  public void setBlob(String a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setClob(String a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public void setObject(String a0, Object a1, SQLType a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String a0, Object a1, SQLType a2) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void registerOutParameter(int a0, SQLType a1) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(int a0, SQLType a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(int a0, SQLType a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, SQLType a1) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, SQLType a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String a0, SQLType a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
}
