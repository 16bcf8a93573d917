/*
 * Reads database metadata and rows through the driver for the configuration tool's schema views.
 * getJSONResponse opens its own connection from the form values, checks that the entity exists and
 * then builds one of three JSON answers; addEntityDetails and addEntities work on a connection the
 * caller owns and leave it open. details, columns and relations are shared by these paths, and
 * every SQLException ends up as an error field in the JSON instead of being thrown.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.ConnectionUtil;
import com.ellefen.portal.api.SchemaHandlerAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Samples, details and foreign key relations of the entities (tables and views) of the
 * connection a form names, through the driver's catalog functions and statements.
 */
public class SchemaHandler implements SchemaHandlerAPI {

    /**
     * Upper bound on the rows a SAMPLE answer carries.
     */
    static final int SAMPLE_ROWS = 10;
    private final BaseDriver driver;

    public SchemaHandler(BaseDriver driver) {
        this.driver = driver;
    }

    /** kind SAMPLE, ENTITYDETAILS or ENTITYRELATIONS of the form's schema and entity. */
    @Override
    public String getJSONResponse(Map<String, String> parms, String kind) {
        String schema = parms.get("schema");
        String entity = parms.get("entity");
        // The entity is echoed in every answer, including error ones.
        JSONObject json = new JSONObject().put("entity", entity);
        Connection conn = null;
        try {
            // A fresh connection for each request; the finally block closes it whatever happens.
            conn = ConnectionUtil.openConnection(driver, parms.get("url"), parms, false);
            DatabaseMetaData md = conn.getMetaData();
            // The existence check runs first, so no catalog query or SELECT is made for an unknown
            // name.
            if (!exists(md, schema, entity)) {
                json.put("error", "Entity " + schema + "." + entity + " does not exist");
            } else if (kind.equals("SAMPLE")) {
                sample(conn, schema, entity, json);
            } else if (kind.equals("ENTITYDETAILS")) {
                json.put("columns", columns(md, schema, entity));
            } else {
                // Reached by ENTITYRELATIONS and by any other kind string.
                json.put("relations", relations(md, schema, entity));
            }
        } catch (SQLException e) {
            // A failure anywhere, including in opening the connection, leaves the JSON with entity
            // and error only.
            json.put("error", e.getMessage());
        } finally {
            ConnectionUtil.closeConnection(conn);
        }
        return json.toString();
    }

    @Override
    public void addEntityDetails(Connection conn, JSONObject json, String key, String schema, String entity) {
        try {
            // The caller's connection is used and not closed here.
            json.put(key, details(conn.getMetaData(), schema, entity));
        } catch (SQLException e) {
            // On failure nothing goes under key, and an error field is set in the caller's JSON,
            // replacing any earlier error there.
            json.put("error", e.getMessage());
        }
    }

    @Override
    public void addEntities(Connection conn, JSONObject json, String key, String schema) {
        JSONArray entities = new JSONArray();
        try {
            DatabaseMetaData md = conn.getMetaData();
            // % matches every entity name and the type filter keeps tables and views; a null
            // schema, per JDBC, does not narrow the search.
            try (ResultSet rs = md.getTables(null, schema, "%", new String[] { "TABLE", "VIEW" })) {
                while (rs.next()) {
                    entities.put(details(md, schema, rs.getString("TABLE_NAME")));
                }
            }
            // The array is put only after every entity was read, so a failure midway leaves key
            // unset.
            json.put(key, entities);
        } catch (SQLException e) {
            json.put("error", e.getMessage());
        }
    }

    private static JSONObject details(DatabaseMetaData md, String schema, String entity) throws SQLException {
        return new JSONObject().put("entity", entity).put("columns", columns(md, schema, entity)).put("relations", relations(md, schema, entity));
    }

    /** Whether schema.entity names a table or view; the name is matched exactly. */
    private static boolean exists(DatabaseMetaData md, String schema, String entity) throws SQLException {
        // getTables takes entity as a LIKE pattern, so A_B also finds AXB; the exact comparison
        // below keeps only the real name. A null type list allows every table type.
        try (ResultSet rs = md.getTables(null, schema, entity, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equals(entity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONArray columns(DatabaseMetaData md, String schema, String entity) throws SQLException {
        JSONArray columns = new JSONArray();
        try (ResultSet rs = md.getColumns(null, schema, entity, "%")) {
            while (rs.next()) {
                // getInt gives 0 for a SQL NULL size, and columnNullableUnknown counts as
                // nullable, since only columnNoNulls gives false.
                columns.put(new JSONObject()
                        .put("name", rs.getString("COLUMN_NAME"))
                        .put("type", rs.getString("TYPE_NAME"))
                        .put("size", rs.getInt("COLUMN_SIZE"))
                        .put("nullable", rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
            }
        }
        return columns;
    }

    /** The foreign keys of the entity and those that point at it. */
    private static JSONArray relations(DatabaseMetaData md, String schema, String entity) throws SQLException {
        JSONArray relations = new JSONArray();
        // Imported keys are those of this entity pointing elsewhere, exported ones point at it;
        // both result sets share the same column names, so one loop reads them. A key over several
        // columns yields one object per column.
        try (ResultSet imported = md.getImportedKeys(null, schema, entity);
             ResultSet exported = md.getExportedKeys(null, schema, entity)) {
            for (ResultSet rs : new ResultSet[] { imported, exported }) {
                while (rs.next()) {
                    relations.put(new JSONObject()
                            .put("name", rs.getString("FK_NAME"))
                            .put("from", rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"))
                            .put("to", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME")));
                }
            }
        }
        return relations;
    }

    /** The first rows of the entity, whose name exists() checked. */
    private static void sample(Connection conn, String schema, String entity, JSONObject json) throws SQLException {
        JSONArray rows = new JSONArray();
        // Both names are quoted, so mixed case and spaces survive; the query selects the whole
        // entity but only the first SAMPLE_ROWS rows are stepped through below.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + quote(schema) + "." + quote(entity))) {
            int count = rs.getMetaData().getColumnCount();
            JSONArray names = new JSONArray();
            for (int i = 1; i <= count; i++) {
                names.put(rs.getMetaData().getColumnLabel(i));
            }
            json.put("names", names);
            // The count test comes first, so rs.next is not called again once ten rows are held.
            while (rows.length() < SAMPLE_ROWS && rs.next()) {
                JSONArray row = new JSONArray();
                for (int i = 1; i <= count; i++) {
                    // A SQL NULL becomes JSON null rather than a missing cell, so each row has as
                    // many entries as names.
                    row.put(rs.getString(i) == null ? JSONObject.NULL : rs.getString(i));
                }
                rows.put(row);
            }
        }
        json.put("rows", rows);
    }

    private static String quote(String identifier) {
        // Doubles each quote inside the name and wraps it in quotes: my"t becomes "my""t".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
