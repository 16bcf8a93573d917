/*
 * Each public method reads one level of database metadata, or runs one statement, and puts the
 * result into the given JSONObject; the metadata readers share rows(), which copies named columns
 * of every result row into objects. The caller owns the metadata and connection, while the result
 * sets and statements opened here are closed before each method returns.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import com.ellefen.jdbc.ddhybrid.portal.impl.show.TypeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Fills the configuration tool's explorer tree: each operation puts its nodes under its own key.
 */
public class ExplorerUtil
{
  /**
   * catalog is only recorded; getSchemas lists the schemas of every catalog.
   */
  public static void addDatabase(DatabaseMetaData md, JSONObject obj, String catalog) throws SQLException
  {
    obj.put("catalog", catalog);
    try (ResultSet rs = md.getSchemas())
    {
      obj.put("schemas", rows(rs, "TABLE_SCHEM"));
    }
  }

  public static void addTables(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    // Tables, views and synonyms differ only in the type passed to getTables and the key they
    // fill.
    obj.put("tables", tables(md, schema, catalog, "TABLE"));
  }

  public static void addViews(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    obj.put("views", tables(md, schema, catalog, "VIEW"));
  }

  public static void addSynonyms(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    obj.put("synonyms", tables(md, schema, catalog, "SYNONYM"));
  }

  public static void addProcedures(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException
  {
    // % matches every procedure in the catalog and schema given.
    try (ResultSet rs = md.getProcedures(catalog, schema, "%"))
    {
      obj.put("procedures", rows(rs, "PROCEDURE_SCHEM", "PROCEDURE_NAME"));
    }
  }

  /**
   * The JSONObject comes last here, unlike in the other methods.
   */
  public static void addProcedureColumns(DatabaseMetaData md, String catalog, String schema, String procedure, JSONObject obj) throws SQLException
  {
    try (ResultSet rs = md.getProcedureColumns(catalog, schema, procedure, "%"))
    {
      obj.put("procedureColumns", rows(rs, "COLUMN_NAME", "COLUMN_TYPE", "TYPE_NAME"));
    }
  }

  /** The folders under a schema. */
  public static void addRoot(JSONObject obj, String schema)
  {
    // Fixed folder names, with no database access.
    obj.put("schema", schema);
    obj.put("root", new JSONArray().put("TABLES").put("VIEWS").put("SYNONYMS").put("PROCEDURES"));
  }

  public static void addColumns(DatabaseMetaData md, JSONObject obj, String schema, String catalog, String table) throws SQLException
  {
    try (ResultSet rs = md.getColumns(catalog, schema, table, "%"))
    {
      obj.put("columns", rows(rs, "COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE", "IS_NULLABLE"));
    }
  }

  /** Runs sql; puts names, types and the rows from offset on, at most numRows of them, or the update count. */
  public static void executeQuery(JSONObject obj, Connection conn, String sql, int offset, int numRows) throws SQLException
  {
    try (Statement stmt = conn.createStatement())
    {
      // execute answers false for an update count, so no result set is read.
      if (!stmt.execute(sql))
      {
        obj.put("count", stmt.getUpdateCount());
        return;
      }
      try (ResultSet rs = stmt.getResultSet())
      {
        ResultSetMetaData rsmd = rs.getMetaData();
        JSONArray names = new JSONArray();
        JSONArray types = new JSONArray();
        // Each column's label and its formatted type, such as VARCHAR(20) from TypeFormatter, are
        // collected in the same order.
        for (int index = 1; index <= rsmd.getColumnCount(); index++)
        {
          names.put(rsmd.getColumnLabel(index));
          types.put(TypeFormatter.getTypeName(rsmd, index));
        }
        obj.put("names", names);
        obj.put("types", types);
        JSONArray rows = new JSONArray();
        // Rows before offset are read and skipped: offset 20 and numRows 10 skip rows 0 to 19,
        // keep 20 to 29 and stop; the bound is tested before rs.next, so no extra row is read.
        for (int row = 0; row < offset + numRows && rs.next(); row++)
        {
          if (row < offset)
            continue;
          JSONArray values = new JSONArray();
          // Each value is read as a string at its column's position, with names.length() as the
          // column count.
          for (int index = 1; index <= names.length(); index++)
            values.put(index - 1, rs.getString(index));
          rows.put(values);
        }
        obj.put("rows", rows);
      }
    }
  }

  private static JSONArray tables(DatabaseMetaData md, String schema, String catalog, String type) throws SQLException
  {
    // A one-element type array narrows the search to that table type.
    try (ResultSet rs = md.getTables(catalog, schema, "%", new String[] { type }))
    {
      return rows(rs, "TABLE_SCHEM", "TABLE_NAME");
    }
  }

  /** The named columns of each row, as one object a row. */
  private static JSONArray rows(ResultSet rs, String... columns) throws SQLException
  {
    JSONArray rows = new JSONArray();
    while (rs.next())
    {
      JSONObject row = new JSONObject();
      for (String column : columns)
        row.put(column, rs.getObject(column));
      rows.put(row);
    }
    return rows;
  }
}
