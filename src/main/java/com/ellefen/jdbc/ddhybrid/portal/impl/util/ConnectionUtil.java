package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class ConnectionUtil
{
  public static Connection openConnection(BaseDriver driver, String url, Map<String, String> formValues, boolean keep) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void closeConnection(Connection connection)
  {
    throw new UnsupportedOperationException();
  }

  public static boolean columnExists(Connection connection, String schema, String table, String column) throws SQLException
  {
    throw new UnsupportedOperationException();
  }
}
