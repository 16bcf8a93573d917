package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MetaDataUtil
{
  public static boolean supportsCatalogs(DatabaseMetaData metaData) throws SQLException
  {
    throw new UnsupportedOperationException();
  }
}
