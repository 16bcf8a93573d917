package com.ellefen.jdbc.ddhybrid.portal.impl.show;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class TypeFormatter
{
  /** The column's type name, with its length for character and binary types and precision and scale for decimals. */
  public static String getTypeName(ResultSetMetaData metaData, int column) throws SQLException
  {
    String name = metaData.getColumnTypeName(column);
    switch (metaData.getColumnType(column))
    {
      case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.BINARY: case Types.VARBINARY:
        return name + "(" + metaData.getPrecision(column) + ")";
      case Types.DECIMAL: case Types.NUMERIC:
        return name + "(" + metaData.getPrecision(column) + "," + metaData.getScale(column) + ")";
      default:
        return name;
    }
  }
}
