package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.ellefen.jdbc.ddhybrid.portal.impl.show.TypeFormatter;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.ConnectionUtil;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.StringUtil;
import com.ellefen.jdbc.ddhybrid.util.annotation.SecurityReview;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Backend handler for UI SQL queries.
 *
 */
public class SqlExecutionHandler {
	private final BaseDriver driver;
	private final Caller caller;
	private static final String listTablesSql ="SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";
	static final String eventBySqlQuery = "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";
	private static final String entityColumnSql = "SELECT t.COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' AND t.COLUMN_NAME='ENTITY'";

	SqlExecutionHandler(BaseDriver driver, Caller caller) {
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse serve(Map<String, String> formValues) {
		// Retrieve connection name.
		String connectionName = formValues.get("dv");

		// The top parameter indicates the maximum number of rows to return
		int top = parseIntParam(formValues, "top", 100);
		String sql = formValues.get("sql");
		Connection conn = null;

		String temp = sql;

		// Was no SQL given?
		if (StringUtil.isEmpty(temp))
			// Get the UI test connection query from the jdbc driver.
			temp = driver.getUITestConnectQuery();

		// Is there still no query to run?
		if (StringUtil.isEmpty(temp))
			// Use the list all user table names query.
			sql = listTablesSql;
		else
			// Otherwise run the given SQL or the test connection query.
			sql = temp;


		JSONObject obj = new JSONObject();
		obj.put("connection", connectionName);
		obj.put("sql", sql);
		try {
			conn = ConnectionUtil.openConnection(driver,
					connectionName,
					formValues, false);
		} catch (Exception e1) {

			obj.put("error", e1.getMessage());
		}

		if(conn!=null) {
			try {
				if(!"datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
					// Driver-specific isolation level.
					conn.setTransactionIsolation(2112);
				}
				executeAndCollectRows(conn, sql, top, obj);
				if (hasEntityColumn(conn)) {
					addRestEventInfo(conn, sql, obj);
				}
			} catch (Exception e) {
				obj.put("error", e.getMessage());
			} finally {
				ConnectionUtil.closeConnection(conn);
			}
		}
		return new HttpResponse().status(HttpURLConnection.HTTP_OK).mimeType(MIME.JSON).json(obj);
	}

	@SecurityReview(date="2021-05-01",
			author = "jdoe",
			tag= "89:portal-sql-injection")
	private void executeAndCollectRows(Connection conn, String sql, int top, JSONObject obj) throws SQLException  {
		JSONArray rowsArray = new JSONArray();
		obj.put("rows", rowsArray);
		String stmtSql = "SELECT * FROM NULL";
		if(top >= 0) {
			stmtSql = sql;
		}
		try(Statement stmt = conn.createStatement()) {
			if(stmt.execute(stmtSql)) {
				try(ResultSet rs = stmt.getResultSet()) {
					JSONArray namesArray = new JSONArray();
					JSONArray typesArray = new JSONArray();
					obj.put("names", namesArray);
					obj.put("types", typesArray);

					// Collect the column names.
					int colCount = rs.getMetaData().getColumnCount();
					for(int index = 1; index <= colCount;index++) {
						namesArray.put(rs.getMetaData().getColumnLabel(index));
						typesArray.put(TypeFormatter.getTypeName(rs.getMetaData(), index));
					}

					// Loop through collecting all the rows.
					int numRows = 0;
					while(rs.next() && numRows++ < top) {
						JSONArray row = new JSONArray();
						rowsArray.put(row);

						// Read the values for each column in to the row matrix.
						// Collection of values use string type reads as it makes no difference.
						for(int index = 1; index <= colCount; index++) {
							row.put(rs.getString(index));
						}
					}
				}
			} else {
				int updateCount = stmt.getUpdateCount();
				obj.put("information", String.format("Statement executed successfully. The number of affected rows was %d.", updateCount));
			}
		}
	}

	private void addRestEventInfo(Connection conn, String sql, JSONObject obj) throws SQLException  {
		try(PreparedStatement stmt = conn.prepareStatement(eventBySqlQuery) ) {
			stmt.setString(1, sql);
			try(ResultSet rs = stmt.executeQuery()) {
				if(rs.next()) {
					obj.put("entityResponse", rs.getString("ENTITY"));
					obj.put("responseType", rs.getString("MIME"));
				}
			}
		}
	}

	private boolean hasEntityColumn(Connection conn) {
		try {
			try(PreparedStatement stmt = conn.prepareStatement(entityColumnSql) ) {
				try(ResultSet rs = stmt.executeQuery()) {
					return rs.next();
				}
			}
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Parse the specified number param.
	 *
	 */
	private int parseIntParam(Map<String, String> formValues, String paramName, int defaultValue) {
		String temp = formValues.get(paramName);
		if(temp == null)
			return defaultValue;

		// Parse out the numbers ignoring any other characters.
		Integer num = null;
		for(int i = 0; i < temp.length(); i++) {
			char c = temp.charAt(i);
			if(c >= '0' && c <= '9') {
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
