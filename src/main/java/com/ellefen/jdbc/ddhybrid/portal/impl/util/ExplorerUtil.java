package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class ExplorerUtil
{
  public static void addDatabase(DatabaseMetaData md, JSONObject obj, String catalog) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addTables(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addViews(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addSynonyms(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addProcedures(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addProcedureColumns(DatabaseMetaData md, String catalog, String schema, String procedure, JSONObject obj) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void addRoot(JSONObject obj, String schema)
  {
    throw new UnsupportedOperationException();
  }

  public static void addColumns(DatabaseMetaData md, JSONObject obj, String schema, String catalog, String table) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public static void executeQuery(JSONObject obj, Connection conn, String sql, int offset, int numRows) throws SQLException
  {
    throw new UnsupportedOperationException();
  }
}
