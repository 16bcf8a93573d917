package com.ellefen.jdbc.ddhybrid.base;

/**
 * What the driver's side of a connection shares with the framework: the driver, its name, the
 * exceptions and the warning chain.
 */
public class BaseConnection
{
  public final BaseDriver driver;
  public final String driverName;
  public final BaseExceptions exceptions;
  private final BaseWarnings warnings;

  BaseConnection(BaseDriver driver, BaseMessages messages)
  {
    this.driver = driver;
    this.driverName = driver.getDriverRootName();
    this.exceptions = new BaseExceptions(messages);
    this.warnings = new BaseWarnings(messages);
  }

  public BaseWarnings getWarnings()
  {
    return warnings;
  }
}
