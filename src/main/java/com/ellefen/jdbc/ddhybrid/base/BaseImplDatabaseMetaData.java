package com.ellefen.jdbc.ddhybrid.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver's side of DatabaseMetaData: each catalog function is asked of the service by number.
 */
public abstract class BaseImplDatabaseMetaData
{
  public static final int TABLES = 17;
  public static final int TYPE_INFO = 39;
  public static final int COLUMNS = 43;
  public static final int PROCEDURES = 44;
  public static final int PROCEDURE_COLUMNS = 45;
  public static final int IMPORTED_KEYS = 46;
  public static final int EXPORTED_KEYS = 47;
  public static final int PRIMARY_KEYS = 48;
  public static final int SCHEMAS = 49;
  public static final int CATALOGS = 50;

  /** Whether the service's row and size limits apply to this data source. */
  public boolean limitsSupported;

  /**
   * The rows of a catalog function: name is the table or procedure name (pattern), column the
   * column name pattern, types the table types.
   */
  protected abstract ResultSet catalogFunction(int function, String catalog, String schema, String name, String column, String[] types) throws SQLException;
}
