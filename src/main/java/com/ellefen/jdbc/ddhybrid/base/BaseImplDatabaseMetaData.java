package com.ellefen.jdbc.ddhybrid.base;

/**
 * The driver's side of DatabaseMetaData.
 */
public abstract class BaseImplDatabaseMetaData
{
  /** Whether the service's row and size limits apply to this data source. */
  public boolean limitsSupported;
}
