/*
 * Registers one driver instance with DriverManager when the class loads. For each connection the
 * base driver opens, it supplies a new DDHybridImplConnection, and it names its root ddhybrid.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.base.BaseImplConnection;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The driver for jdbc:datadirect:ddhybrid://serverName:portNumber;name=value;... URLs; DriverManager
 * finds it through META-INF/services/java.sql.Driver.
 */
public class DDHybridDriver extends BaseDriver
{
  static
  {
    try
    {
      // If registration fails, the SQLException becomes an ExceptionInInitializerError, so the
      // class fails to load and the driver is never usable.
      DriverManager.registerDriver(new DDHybridDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  protected BaseImplConnection newImplConnection()
  {
    return new DDHybridImplConnection();
  }

  @Override
  public String getDriverRootName()
  {
    return "ddhybrid";
  }
}
