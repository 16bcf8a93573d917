/*
 * Serves stored procedure calls. registerOutParameter marks a parameter as OUT in the inherited
 * out flags, and after an execution the index getters read the values the driver side left in
 * impl.outValues. Every working getter goes through getObject(int), which also records the value
 * read so that wasNull can answer for the latest read. Parameters are addressed only by position
 * and read back only as Object, int, String, boolean or bytes. Every named-parameter method, every
 * other typed getter and every other registration form throws SQLFeatureNotSupportedException,
 * carrying the method's name as its message.
 */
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
  /**
   * The value of the latest index read, or null before any read. wasNull reports on it, and the
   * throwing getters below never reach getObject, so they leave it as it was.
   */
  private Object last;

  /**
   * Package-private, so only code in this package creates these statements.
   */
  BaseJdbcCallableStatement(BaseJdbcConnection connection, BaseImplStatement impl, String sql)
  {
    super(connection, impl, sql);
  }

  public void registerOutParameter(int index, int sqlType)
  {
    // The 1-based index is shifted to 0-based for the out flags, so index 1 sets out[0].
    BaseData value = parameter(index);
    out[index - 1] = true;
    // A parameter with no value yet gets a typed null, which carries sqlType to the driver side. A
    // parameter already given a value keeps it and is sent with that value as well as the OUT
    // mark.
    if (value.getObject() == null)
      value.setNull(sqlType);
  }

  public Object getObject(int index)
  {
    // Index 1 reads outValues[0]. The result is stored before it is returned, so wasNull answers
    // for this very read.
    return last = impl.outValues[index - 1].getObject();
  }

  public boolean wasNull()
  {
    // True when the latest value read by getObject, getInt, getString, getBoolean or getBytes was
    // null, since each of them goes through getObject.
    return last == null;
  }

  public int getInt(int index)
  {
    Object value = getObject(index);
    // A null value reads as 0, and any other value must be a Number. For example, a Long 5 gives 5
    // and a Double 2.7 gives 2, because intValue truncates.
    return value == null ? 0 : ((Number) value).intValue();
  }

  public String getString(int index)
  {
    Object value = getObject(index);
    // A null stays null, and any other value gives its toString, so an Integer 42 gives "42".
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(int index)
  {
    // Only a Boolean true gives true. Null, false, or a non-Boolean value such as the Integer 1
    // all give false.
    return Boolean.TRUE.equals(getObject(index));
  }

  public byte[] getBytes(int index)
  {
    // The stored value must be a byte[] or null, and null comes back as null.
    return (byte[]) getObject(index);
  }

  /**
   * Only registerOutParameter(int, int) marks an OUT parameter. This form with a scale fails, as
   * does every other registration form further down.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  /**
   * Typed index getters other than getInt, getString, getBoolean and getBytes all fail. Callers
   * can read such values through getObject(int) and convert them themselves, which also keeps
   * wasNull accurate.
   */
  public byte getByte(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
  public short getShort(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
  public long getLong(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
  public float getFloat(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
  public double getDouble(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  /**
   * Date, time and timestamp values cannot be read as java.sql types by index. getObject(int)
   * returns whatever object the driver side stored.
   */
  public Date getDate(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  /**
   * Type maps are not honoured, so there is no custom mapping of user-defined types.
   */
  public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  /**
   * References, LOBs and arrays cannot be read as locator objects.
   */
  public Ref getRef(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
  public Blob getBlob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
  public Clob getClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
  public Array getArray(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
  /**
   * The Calendar forms fail just as the plain date, time and timestamp getters do.
   */
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  /**
   * Registration by type name, or of a named parameter, fails, because parameters here are known
   * only by position.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  /**
   * URL values cannot be read by index.
   */
  public URL getURL(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
  /**
   * Each setter that names a parameter fails, whatever its value type, because this statement
   * binds parameters by position only.
   */
  public void setURL(String parameterName, URL val) throws SQLException { throw new SQLFeatureNotSupportedException("setURL"); }
  public void setNull(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  public void setBoolean(String parameterName, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException("setBoolean"); }
  public void setByte(String parameterName, byte x) throws SQLException { throw new SQLFeatureNotSupportedException("setByte"); }
  public void setShort(String parameterName, short x) throws SQLException { throw new SQLFeatureNotSupportedException("setShort"); }
  public void setInt(String parameterName, int x) throws SQLException { throw new SQLFeatureNotSupportedException("setInt"); }
  public void setLong(String parameterName, long x) throws SQLException { throw new SQLFeatureNotSupportedException("setLong"); }
  public void setFloat(String parameterName, float x) throws SQLException { throw new SQLFeatureNotSupportedException("setFloat"); }
  public void setDouble(String parameterName, double x) throws SQLException { throw new SQLFeatureNotSupportedException("setDouble"); }
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException("setBigDecimal"); }
  public void setString(String parameterName, String x) throws SQLException { throw new SQLFeatureNotSupportedException("setString"); }
  public void setBytes(String parameterName, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException("setBytes"); }
  /**
   * Named date, time and timestamp setters fail, with or without a Calendar below.
   */
  public void setDate(String parameterName, Date x) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(String parameterName, Time x) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  /**
   * Stream setters by name fail in the int-length forms here and in the long-length and no-length
   * forms further down.
   */
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  /**
   * setObject by name fails in all three arities.
   */
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String parameterName, Object x) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setDate"); }
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTime"); }
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("setTimestamp"); }
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("setNull"); }
  /**
   * Each getter that names a parameter fails, so OUT values can be reached only through the index
   * getters.
   */
  public String getString(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getString"); }
  public boolean getBoolean(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBoolean"); }
  public byte getByte(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
  public short getShort(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getShort"); }
  public int getInt(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getInt"); }
  public long getLong(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getLong"); }
  public float getFloat(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getFloat"); }
  public double getDouble(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getDouble"); }
  public byte[] getBytes(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
  /**
   * The same holds for named date, time, timestamp, object and decimal reads.
   */
  public Date getDate(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public Object getObject(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  /**
   * Named reads of references, LOBs, arrays and URLs fail like their index forms.
   */
  public Ref getRef(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
  public Blob getBlob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
  public Clob getClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
  public Array getArray(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
  public Date getDate(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
  public Time getTime(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
  public URL getURL(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
  /**
   * Row ids cannot be read by index or by name.
   */
  public RowId getRowId(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
  public RowId getRowId(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
  /**
   * The JDBC 4 setters by name, for row ids, national strings and LOBs, all fail.
   */
  public void setRowId(String parameterName, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException("setRowId"); }
  public void setNString(String parameterName, String value) throws SQLException { throw new SQLFeatureNotSupportedException("setNString"); }
  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setNClob(String parameterName, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  /**
   * National character, XML and character stream reads fail both by index and by name. For a
   * national string, getString(int) still returns the stored value's toString.
   */
  public NClob getNClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
  public NClob getNClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException("setSQLXML"); }
  public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
  public SQLXML getSQLXML(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
  public String getNString(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
  public String getNString(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
  public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
  public Reader getNCharacterStream(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
  public Reader getCharacterStream(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
  public Reader getCharacterStream(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
  /**
   * LOB and stream setters by name fail in every length form.
   */
  public void setBlob(String parameterName, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setClob(String parameterName, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setAsciiStream"); }
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException("setBinaryStream"); }
  public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setCharacterStream"); }
  public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException("setNCharacterStream"); }
  public void setClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setClob"); }
  public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException("setBlob"); }
  public void setNClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException("setNClob"); }
  /**
   * Conversion to a requested class fails. getObject(int) without a class returns the stored value
   * as it is.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
  /**
   * setObject with an SQLType fails by name, like the other named setters.
   */
  public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException("setObject"); }
  /**
   * Registration with an SQLType fails even by index. Callers must pass a java.sql.Types int, such
   * as Types.INTEGER, to registerOutParameter(int, int).
   */
  public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  /**
   * Named registration with an SQLType fails as well, in all three forms.
   */
  public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
  public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException("registerOutParameter"); }
}
