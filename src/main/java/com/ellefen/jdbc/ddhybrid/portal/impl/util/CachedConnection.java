package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import com.ellefen.portal.api.CachedConnectionAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * The one connection the configuration tool keeps open between requests, with the url it was opened for.
 */
public class CachedConnection implements CachedConnectionAPI
{
  private Connection connection;
  private String url;

  public synchronized void closeCachedConnection()
  {
    ConnectionUtil.closeConnection(connection);
    connection = null;
    url = null;
  }

  public synchronized Connection getOrResetCachedConnection(String url)
  {
    try
    {
      if (connection != null && Objects.equals(this.url, url) && !connection.isClosed())
        return connection;
    }
    catch (SQLException e)
    {
      // A connection that cannot tell is not kept.
    }
    closeCachedConnection();
    return null;
  }

  public synchronized void setCachedConnection(Connection connection, String url)
  {
    this.connection = connection;
    this.url = url;
  }
}
