/*
 * Holds one value and its java.sql.Types tag, with accessors that convert or refuse. A boolean
 * comes from a Boolean or from any Number, and bytes come only from a byte array.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.sql.SQLException;

/**
 * One value of a column or parameter; null until a value is set or read.
 */
public class BaseData
{
  protected Object value;
  protected int sqlType;

  public boolean isNull()
  {
    return value == null;
  }

  public void setNull(int sqlType)
  {
    // The value is dropped but the type is kept, so isNull is then true and getSqlType still
    // reports the type given.
    this.sqlType = sqlType;
    value = null;
  }

  public Object getObject()
  {
    return value;
  }

  public void setObject(Object value, int sqlType)
  {
    this.value = value;
    this.sqlType = sqlType;
  }

  public int getSqlType()
  {
    return sqlType;
  }

  public boolean getBoolean(BaseExceptions exceptions) throws SQLException
  {
    if (value instanceof Boolean)
      return (Boolean) value;
    if (value instanceof Number)
      return ((Number) value).intValue() != 0;
    throw exceptions.newException("Not a boolean: " + value, "22018", 0, "Driver");
  }

  public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException
  {
    if (value instanceof byte[])
      return (byte[]) value;
    // Returns the same array, not a copy. A null value throws with SQLState 22018.
    throw exceptions.newException("Not binary: " + value, "22018", 0, "Driver");
  }

  public void setBoolean(boolean value)
  {
    this.value = value;
  }

  public void setBytes(byte[] value)
  {
    this.value = value;
  }
}
