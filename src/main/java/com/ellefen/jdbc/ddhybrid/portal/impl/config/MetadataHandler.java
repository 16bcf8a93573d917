/*
 * Serves a UI request that can run one SQL statement and gather database metadata, and answers
 * with a status-200 JSON object that reports failures in its "error" key. serve gets a connection,
 * reusing the driver's cached one when a cache exists, and passes it to dispatchOperation.
 * dispatchOperation fills the shared JSON object in a fixed order: the statement's result with any
 * rest events it produced, then the configuration content, then schema entities, then one metadata
 * operation.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ellefen.jdbc.ddhybrid.portal.impl.show.TypeFormatter;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.ConnectionUtil;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.ExplorerUtil;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.MetaDataUtil;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.jdbc.ddhybrid.util.BooleanUtil;
import com.ellefen.jdbc.ddhybrid.util.annotation.SecurityReview;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.CachedConnectionAPI;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.SchemaHandlerAPI;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Backend handler for UI metadata queries.
 */
public class MetadataHandler {
	private final BaseDriver driver;
	private final Caller caller;
	/**
	 * Read just before the statement runs, so any event the statement adds has an ID above this
	 * value.
	 */
	static final String latestEventIdSql = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";
	static final String eventsAfterIdSql = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";
	static final String configContentSql = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";
	enum MetadataOperation{
		TABLES,ROOT,VIEWS,PROCEDURES,SYNONYMS,DATABASE,COLUMNS,QUERYEXECUTION
	}

	MetadataHandler(BaseDriver driver, Caller caller) {
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse serve(Map<String, String> formValues) {
		final String url = formValues.get("url");
		final String sql = formValues.get("sql");
		final boolean reopen = getBooleanParam(formValues, "reopen", false);

		Connection conn = null;

		JSONObject obj = new JSONObject();
		obj.put("connection", url);
		obj.put("sql", sql);
		CachedConnectionAPI cache = driver.getCachedConnection();

		try {
			if (cache != null) {
				// With reopen the cached connection is closed and conn stays null, so the block
				// below opens and caches a new one.
				if (reopen)  {
					cache.closeCachedConnection();
				} else {
					conn = cache.getOrResetCachedConnection(url);
				}
			}
			// Reached without a cache, after reopen, or when the cache gave no connection for this
			// url.
			if (conn == null) {
				conn = ConnectionUtil.openConnection(driver, url, formValues, false);
				if (cache != null) {
					cache.setCachedConnection(conn, url);
				}
			}
		} catch(Exception e) {
			obj.put("error", e.toString());
			// With conn null no operation runs, so the response holds only connection, sql, error
			// and connid.
			conn = null;
			if (cache != null) {
				cache.closeCachedConnection();
			}
		}
		// identityHashCode of null is 0, so a failed open reports connid 0, and a reused cached
		// connection reports the same id on each request.
		obj.put("connid", System.identityHashCode(conn));
		if(conn!=null) {
			try {
				dispatchOperation(conn, obj, sql, formValues);
			}catch (Exception e){
				obj.put("error", e.toString());
			} finally {
				// Only uncached connections are closed; a cached one stays open for later
				// requests.
				if (cache == null) {
					ConnectionUtil.closeConnection(conn);
				}
			}
		}
		return new HttpResponse().status(HttpURLConnection.HTTP_OK).mimeType(MIME.JSON).json(obj);
	}

	/**
	 * Runs the requested SQL and metadata operations.
	 */
	private void dispatchOperation(Connection conn, JSONObject obj, String sql, Map<String, String> formValues) throws JSONException, SQLException {
		// Non-digit characters are dropped and values below 1 fall back to the default: "-5" gives
		// 5 and "0" gives 100.
		int rowOffset = getIntParam(formValues, "offset", 0);
		int numRows = getIntParam(formValues, "limit", 100);
		String reqType = formValues.get("operation");
		// This default schema serves only the arc_* requests; metadata operations use the separate
		// "schemaName" parameter, which may be null.
		String schemaName = formValues.getOrDefault("schema", driver.getDriverRootName().toUpperCase());
		if(!"datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
			// Driver-specific isolation level.
			conn.setTransactionIsolation(2112);
		}
		if(sql!=null) {
			int latestId = executeQueryAndFill(obj, conn, sql, rowOffset, numRows);
			// Query might cause rest output messages, if it did add them to the result object.
			if(latestId >= 0) {
				addRestEvents(obj,conn,latestId);
			}
		}
		String configSchema = "AUTOREST";
		String configTable = "_CONFIGURATION";

		// Add the arc_rest content if it was requested for the Phoenix driver
		String configColumn = "CONTENT";
		boolean isConfigRequest = driver.isPhoenixDriver() && getBooleanParam(formValues, "arc_rest", false);
		// Config content is added only for the Phoenix driver, when arc_rest is true and the
		// CONTENT column exists.
		boolean doAddConfigContent = isConfigRequest && ConnectionUtil.columnExists(conn, configSchema, configTable, configColumn);
		if (doAddConfigContent) {
			addConfigContent(obj, conn);
		}
		SchemaHandlerAPI schemaHandler = null;
		String arcDetails 	= driver.isPhoenixDriver() ? formValues.get("arc_details") : null;
		boolean arcEntities = driver.isPhoenixDriver() && getBooleanParam(formValues, "arc_entities", false);
		boolean relations 	= driver.isPhoenixDriver() && getBooleanParam(formValues, "arc_relations", false);
		boolean hasSchemaRequest = arcDetails!=null || arcEntities || relations;
		if (hasSchemaRequest) {
			// The handler is created only when one of the three requests is present, so the calls
			// below never run with a null handler.
			schemaHandler = driver.newSchemaHandler();
		}
		if(arcDetails != null) {
			schemaHandler.addEntityDetails(conn, obj, "arc_details", schemaName,arcDetails);
		}
		if(arcEntities) {
			schemaHandler.addEntities(conn, obj, "arc_entities", schemaName);
		}
		if(relations) {
			// Relations come from the same addEntities call as entities; only the JSON key
			// differs.
			schemaHandler.addEntities(conn, obj, "arc_relations", schemaName);
		}

		if (reqType != null) {
			DatabaseMetaData md = conn.getMetaData();
			String catalog = MetaDataUtil.supportsCatalogs(md) ? conn.getCatalog() : null;
			String schema = formValues.get("schemaName");

			// Names match in any case ("tables" selects TABLES); an unknown name makes valueOf
			// throw IllegalArgumentException, which serve catches and reports as the error.
			switch (MetadataOperation.valueOf(reqType.toUpperCase())) {
				case DATABASE:
					ExplorerUtil.addDatabase(md, obj, catalog); break;
				case TABLES:
					ExplorerUtil.addTables(md, obj, schema, catalog); break;
				case PROCEDURES:
					String pMask = formValues.get("node");
					// With a node the columns of the matching procedures are listed; without one,
					// the procedures themselves.
					if (pMask != null) {
						ExplorerUtil.addProcedureColumns(md, catalog, schema, pMask, obj);
					} else {
						ExplorerUtil.addProcedures(md, obj, schema, catalog);
					}
					break;
				case VIEWS:
					ExplorerUtil.addViews(md, obj, schema, catalog);
					break;
				case SYNONYMS:
					ExplorerUtil.addSynonyms(md, obj, schema, catalog);
					break;
				case ROOT:
					ExplorerUtil.addRoot(obj, schema); break;
				case COLUMNS:
					ExplorerUtil.addColumns(md, obj, schema, catalog, formValues.get("node")); break;
				case QUERYEXECUTION:
					// Pages from "start" rather than "offset", but shares the "limit" row count.
					int paginationOffSet = getIntParam(formValues,"start",0);
					String sqlquery = formValues.get("sqlquery");
					if (sqlquery != null)
						ExplorerUtil.executeQuery(obj, conn, sqlquery, paginationOffSet, numRows);
					break;
			}
		}
	}

	@SecurityReview(date="2021-05-01",
			author = "jdoe",
			tag= "89:portal-sql-injection")
	private int executeQueryAndFill(JSONObject obj, Connection conn, String sql, int rowOffset, int numRows) throws SQLException {
		try(Statement stmt = conn.createStatement()) {
			// The event ID is read before execute so that events from this statement can be told
			// apart from earlier ones.
			int latestId = getLatestEventId(conn);
			if(stmt.execute(sql)) {
				try(ResultSet rs = stmt.getResultSet()) {
					fillResultSet(rs, obj, rowOffset, numRows);
				}
			} else {
				try {
					// The long count is tried first; drivers that throw
					// UnsupportedOperationException get the int count.
					obj.put("count", stmt.getLargeUpdateCount());
				} catch(UnsupportedOperationException e) {
					// Fall back on the int update count for drivers without large update count support.
					obj.put("count", stmt.getUpdateCount());
				}
			}
			return latestId;
		}
	}

	/**
	 * Puts names and types first, then skips rowOffset rows and collects at most numRows; for 10
	 * rows with offset 2 and limit 3, rows 3 to 5 are returned. An offset past the end leaves
	 * "rows" empty.
	 */
	private static void fillResultSet(ResultSet rs, JSONObject obj, int rowOffset, int numRows) throws SQLException {
		JSONArray namesArray = new JSONArray();
		JSONArray typesArray = new JSONArray();
		obj.put("names", namesArray);
		obj.put("types", typesArray);

		// Collect the column names.
		int colCount = rs.getMetaData().getColumnCount();
		for(int index = 1; index <= colCount; index++) {
			// The label is used so column aliases appear as the client wrote them.
			namesArray.put(rs.getMetaData().getColumnLabel(index));
			typesArray.put(TypeFormatter.getTypeName(rs.getMetaData(), index));
		}

		// Skip through the result set to the offset.
		while(rowOffset > 0) {
			if(!rs.next())
				break;
			rowOffset--;
		}

		// Loop through collecting all the rows.
		JSONArray rowsArray = new JSONArray();
		obj.put("rows", rowsArray);
		while(numRows > 0) {
			if(!rs.next())
				break;
			numRows--;
			JSONArray row = new JSONArray();
			rowsArray.put(row);

			// Read the values for each column in to the row matrix.
			for(int index = 1; index <= colCount; index++) {
				putColumnValue(rs, row, index);
			}
		}
	}

	/**
	 * Writes by position index-1 so each value lands in its column's slot; SQL NULL becomes a JSON
	 * null.
	 */
	private static void putColumnValue(ResultSet rs, JSONArray row, int index) throws SQLException {
		Object o = rs.getObject(index);
		if(o != null && !rs.wasNull()) {
			if(o instanceof Boolean) {
				row.put(index-1, ((Boolean)o).booleanValue());
			} else if(o instanceof Number) {
				// Infinite and NaN values are sent as strings.
				if(o instanceof Double && (((Double)o).isInfinite() || ((Double)o).isNaN())) {
					row.put(index-1, rs.getString(index));

				} else if(o instanceof java.lang.Float && (((java.lang.Float)o).isInfinite() || ((java.lang.Float)o).isNaN())) {
					row.put(index-1, rs.getString(index));
				} else {
					// Finite numbers are read as BigDecimal so their precision is kept; infinite
					// and NaN values cannot become BigDecimal and are sent as strings above.
					row.put(index-1, rs.getBigDecimal(index));
				}
			} else {
				row.put(index-1, rs.getString(index));
			}
		} else {
			row.put(index-1, (Object)null);
		}
	}

	/**
	 * Returns -1 when the events table has no ID column, 0 when it is empty (so any event with ID
	 * above 0 counts as new), and otherwise the highest ID.
	 */
	private static int getLatestEventId(Connection conn) throws SQLException {
		if(!ConnectionUtil.columnExists(conn, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID"))
			return -1;

		try(Statement stmt = conn.createStatement() ) {
			try(ResultSet rs = stmt.executeQuery(latestEventIdSql)) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	/**
	 * The "response" key is added only when at least one event follows latestId; events come in ID
	 * order.
	 */
	private void addRestEvents(JSONObject obj, Connection conn, int latestId) throws SQLException {
		try(PreparedStatement stmt = conn.prepareStatement(eventsAfterIdSql)) {
			stmt.setInt(1,latestId);
			try(ResultSet rs = stmt.executeQuery()) {
				JSONArray responseArray = null;
				while(rs.next()) {
					if(responseArray == null) {
						// Only create the array if there is data in it
						responseArray = new JSONArray();
						obj.put("response", responseArray);
					}
					JSONObject row = new JSONObject();
					responseArray.put(row);
					row.put("status", rs.getInt("STATUS"));
					row.put("mime", rs.getString("MIME"));
					row.put("entity", rs.getString("ENTITY"));
				}
			}
		} catch(SQLException e) {
			// Failures reading the rest events are ignored.
		}
	}

	/**
	 * Adds the content of the AUTOREST._CONFIGURATION table as arc_rest.
	 */
	private void addConfigContent(JSONObject obj, Connection conn) throws SQLException {
		try(Statement stmt = conn.createStatement() ) {
			try (ResultSet rs = stmt.executeQuery(configContentSql)) {
				if (rs.next()) {
					// Only the first row's content is used; an empty table adds no "arc_rest" key.
					obj.put("arc_rest", rs.getString(1));
				}
			}
		}
	}

	/**
	 * Parse the specified boolean param.
	 */
	private static boolean getBooleanParam(Map<String, String> reqParms, String paramName, boolean defaultValue) {
		String temp = reqParms.get(paramName);
		// An absent parameter gives the default; any present value is passed to BooleanUtil.
		if(temp == null)
			return defaultValue;
		else
			return BooleanUtil.parseBoolean(temp);
	}

	/**
	 * Parse the specified number param.
	 */
	private static int getIntParam(Map<String, String> reqParms, String paramName, int defaultValue) {
		String temp = reqParms.get(paramName);
		if(temp == null)
			return defaultValue;

		// Parse out the numbers ignoring any other characters.
		Integer num = null;
		for(int i = 0; i < temp.length(); i++) {
			char c = temp.charAt(i);
			if(c >= '0' && c <= '9') {
				// Digits are joined across other characters, so "1a2" gives 12; a long digit
				// string wraps in int arithmetic and falls back to the default if it turns
				// non-positive.
				num = (num == null ? 0 : num*10) + (c-'0');
			}
		}

		// If we didn't find a digit or found a digit that wasn't > 0 then use the default value.
		if(num == null || num <= 0) {
			num = defaultValue;
		}
		return num;
	}

}
