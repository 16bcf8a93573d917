package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public class ConnectionUtil
{
  /**
   * Opens a connection of driver: url when the driver accepts it, else the driver's bare URL, with the
   * form's non-empty values as connect properties (serverName, portNumber, user, ...).
   * keep is unused: the callers close or cache the connection themselves.
   */
  public static Connection openConnection(BaseDriver driver, String url, Map<String, String> formValues, boolean keep) throws SQLException
  {
    if (!driver.acceptsURL(url))
      url = "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + driver.getDriverRootName() + "://";
    Properties info = new Properties();
    for (Map.Entry<String, String> entry : formValues.entrySet())
      if (!StringUtil.isEmpty(entry.getValue()))
        info.setProperty(entry.getKey(), entry.getValue());
    return driver.connect(url, info);
  }

  /** Closes connection, if any, ignoring what the close throws. */
  public static void closeConnection(Connection connection)
  {
    if (connection == null)
      return;
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      // Nothing is left to do with a connection that fails to close.
    }
  }

  public static boolean columnExists(Connection connection, String schema, String table, String column) throws SQLException
  {
    DatabaseMetaData md = connection.getMetaData();
    try (ResultSet rs = md.getColumns(null, schema, table, column))
    {
      return rs.next();
    }
  }
}
