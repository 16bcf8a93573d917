package com.ellefen.jdbc.ddhybrid.portal.impl.show;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class TypeFormatter
{
  public static String getTypeName(ResultSetMetaData metaData, int column) throws SQLException
  {
    throw new UnsupportedOperationException();
  }
}
