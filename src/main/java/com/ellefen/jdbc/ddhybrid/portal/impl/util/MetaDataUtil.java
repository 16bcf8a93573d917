/*
 * Answers true only when getCatalogs returns at least one row, and closes that result set through
 * try-with-resources either way.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil
{
  /** Whether the database names any catalog. */
  public static boolean supportsCatalogs(DatabaseMetaData metaData) throws SQLException
  {
    try (ResultSet rs = metaData.getCatalogs())
    {
      return rs.next();
    }
  }
}
