/*
 * Answers java.sql.DatabaseMetaData calls in three ways. Catalog queries go to the impl object as
 * one of its catalog-function constants plus five filter arguments, and the driver name and
 * version are read off the driver behind the JDBC connection. getConnection returns the connection
 * the object was built with, and every method after getDriverMinorVersion throws
 * SQLFeatureNotSupportedException carrying its own name. Both fields are set once in the
 * package-private constructor and never change, so calls can come in any order.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.sql.*;

/**
 * The java.sql.DatabaseMetaData the user gets: the catalog functions are asked of the service;
 * base.properties beside this class holds the driver's version. The methods the driver does not
 * support refuse.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
  /**
   * The JDBC connection that getConnection hands back. Its connection field supplies the driver
   * name and the driver whose version is reported.
   */
  private final BaseJdbcConnection connection;
  /**
   * Receives every catalog call. The result set it returns goes to the caller as it is.
   */
  private final BaseImplDatabaseMetaData impl;

  /**
   * Package-private, so only code in this package can build one. Neither argument is checked, so a
   * null impl makes each catalog method fail with NullPointerException.
   */
  BaseDatabaseMetaData(BaseJdbcConnection connection, BaseImplDatabaseMetaData impl)
  {
    this.connection = connection;
    this.impl = impl;
  }

  public Connection getConnection()
  {
    // Returns the very object given to the constructor, not a new wrapper.
    return connection;
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
  {
    // After the kind constant come catalog, schema, name, column and types. Here the column slot
    // is null and the caller's types array fills the last slot, so getTables(null, "S%", "T%", new
    // String[]{"TABLE"}) fills every slot but the column one.
    return impl.catalogFunction(BaseImplDatabaseMetaData.TABLES, catalog, schemaPattern, tableNamePattern, null, types);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    // The same slots as getTables, with the column pattern in the column slot and null for types.
    return impl.catalogFunction(BaseImplDatabaseMetaData.COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern, null);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
  {
    // The procedure name pattern goes in the slot that getTables uses for table names. Only the
    // PROCEDURES kind tells impl that the name is a procedure.
    return impl.catalogFunction(BaseImplDatabaseMetaData.PROCEDURES, catalog, schemaPattern, procedureNamePattern, null, null);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
  {
    // Both patterns are forwarded: the procedure pattern in the name slot and the column pattern
    // in the column slot.
    return impl.catalogFunction(BaseImplDatabaseMetaData.PROCEDURE_COLUMNS, catalog, schemaPattern, procedureNamePattern, columnNamePattern, null);
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Unlike getTables, the schema and table here are single names, not patterns. They go
    // unchanged into the schema and name slots, with column and types null.
    return impl.catalogFunction(BaseImplDatabaseMetaData.IMPORTED_KEYS, catalog, schema, table, null, null);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Takes the same arguments as getImportedKeys, so the two calls differ only in the kind
    // constant impl receives.
    return impl.catalogFunction(BaseImplDatabaseMetaData.EXPORTED_KEYS, catalog, schema, table, null, null);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    // A null table is forwarded as null rather than refused here, so any check on it is left to
    // impl.
    return impl.catalogFunction(BaseImplDatabaseMetaData.PRIMARY_KEYS, catalog, schema, table, null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    // Only the catalog and schema pattern are sent, and the three remaining slots are null.
    return impl.catalogFunction(BaseImplDatabaseMetaData.SCHEMAS, catalog, schemaPattern, null, null, null);
  }

  public ResultSet getSchemas() throws SQLException
  {
    // Null for both means no narrowing by catalog or schema under JDBC, so this form equals the
    // two-argument form called with nulls.
    return getSchemas(null, null);
  }

  public ResultSet getCatalogs() throws SQLException
  {
    // Nothing narrows a catalog list, so every slot after the kind is null.
    return impl.catalogFunction(BaseImplDatabaseMetaData.CATALOGS, null, null, null, null, null);
  }

  public ResultSet getTypeInfo() throws SQLException
  {
    // Like getCatalogs, a call with no filters, so the rows come entirely from impl.
    return impl.catalogFunction(BaseImplDatabaseMetaData.TYPE_INFO, null, null, null, null, null);
  }

  public String getDriverName()
  {
    // Read from a field of the inner connection rather than asked of the driver at call time.
    return connection.connection.driverName;
  }

  public String getDriverVersion()
  {
    // The "." between the two ints makes + concatenate rather than add. Major 4 and minor 2 give
    // "4.2", and minor 10 gives "4.10" with no padding.
    return getDriverMajorVersion() + "." + getDriverMinorVersion();
  }

  public int getDriverMajorVersion()
  {
    // Asked of the driver on each call, with nothing cached here.
    return connection.connection.driver.getMajorVersion();
  }

  public int getDriverMinorVersion()
  {
    // Reached through the same driver object as the major version, so both parts of
    // getDriverVersion come from one driver.
    return connection.connection.driver.getMinorVersion();
  }

  /**
   * unwrap refuses every interface, even DatabaseMetaData itself, so this object cannot be reached
   * through unwrap.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
  /**
   * isWrapperFor throws rather than answering false, so a caller probing for another interface
   * needs a catch for SQLException, not just a false branch.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }

  /**
   * Each method from here on throws SQLFeatureNotSupportedException with its own method name as
   * the message. The SQLState is null and the vendor code is 0, so a log shows which capability
   * was asked for.
   */
  public boolean allProceduresAreCallable() throws SQLException { throw new SQLFeatureNotSupportedException("allProceduresAreCallable"); }
  /**
   * Neither access question is answered, so a tool that checks procedures or tables before listing
   * them must handle the exception.
   */
  public boolean allTablesAreSelectable() throws SQLException { throw new SQLFeatureNotSupportedException("allTablesAreSelectable"); }
  /**
   * Neither field here holds a URL, and nothing is asked of the connection, so the URL cannot be
   * read back through metadata.
   */
  public String getURL() throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
  /**
   * No user name is read through the connection either, so this refuses like getURL.
   */
  public String getUserName() throws SQLException { throw new SQLFeatureNotSupportedException("getUserName"); }
  /**
   * isReadOnly throws rather than returning false, so whether writes are allowed cannot be learned
   * here.
   */
  public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException("isReadOnly"); }
  /**
   * All four null-ordering questions refuse, so no NULLS FIRST or LAST behaviour can be derived
   * from this object.
   */
  public boolean nullsAreSortedHigh() throws SQLException { throw new SQLFeatureNotSupportedException("nullsAreSortedHigh"); }
  /**
   * A refusal touches neither the connection nor impl. It costs no round trip and leaves the
   * session as it was, yet a caller that closes a connection on any SQLException would still close
   * it here.
   */
  public boolean nullsAreSortedLow() throws SQLException { throw new SQLFeatureNotSupportedException("nullsAreSortedLow"); }
  public boolean nullsAreSortedAtStart() throws SQLException { throw new SQLFeatureNotSupportedException("nullsAreSortedAtStart"); }
  public boolean nullsAreSortedAtEnd() throws SQLException { throw new SQLFeatureNotSupportedException("nullsAreSortedAtEnd"); }
  /**
   * The product name and version refuse. Only the driver name and version above are answered.
   */
  public String getDatabaseProductName() throws SQLException { throw new SQLFeatureNotSupportedException("getDatabaseProductName"); }
  public String getDatabaseProductVersion() throws SQLException { throw new SQLFeatureNotSupportedException("getDatabaseProductVersion"); }
  /**
   * Local file use is not reported in either form.
   */
  public boolean usesLocalFiles() throws SQLException { throw new SQLFeatureNotSupportedException("usesLocalFiles"); }
  public boolean usesLocalFilePerTable() throws SQLException { throw new SQLFeatureNotSupportedException("usesLocalFilePerTable"); }
  /**
   * The eight identifier-case questions, plain and quoted, all refuse, so how names are folded
   * cannot be learned from metadata.
   */
  public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMixedCaseIdentifiers"); }
  public boolean storesUpperCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesUpperCaseIdentifiers"); }
  public boolean storesLowerCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesLowerCaseIdentifiers"); }
  public boolean storesMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesMixedCaseIdentifiers"); }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMixedCaseQuotedIdentifiers"); }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesUpperCaseQuotedIdentifiers"); }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesLowerCaseQuotedIdentifiers"); }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException("storesMixedCaseQuotedIdentifiers"); }
  /**
   * No quote string is given, so a caller that builds SQL text has to supply its own quoting.
   */
  public String getIdentifierQuoteString() throws SQLException { throw new SQLFeatureNotSupportedException("getIdentifierQuoteString"); }
  /**
   * The keyword and function lists throw rather than returning empty strings, which would read as
   * none supported.
   */
  public String getSQLKeywords() throws SQLException { throw new SQLFeatureNotSupportedException("getSQLKeywords"); }
  public String getNumericFunctions() throws SQLException { throw new SQLFeatureNotSupportedException("getNumericFunctions"); }
  public String getStringFunctions() throws SQLException { throw new SQLFeatureNotSupportedException("getStringFunctions"); }
  public String getSystemFunctions() throws SQLException { throw new SQLFeatureNotSupportedException("getSystemFunctions"); }
  public String getTimeDateFunctions() throws SQLException { throw new SQLFeatureNotSupportedException("getTimeDateFunctions"); }
  /**
   * No escape is given, so an underscore or percent in a name passed to the getTables or
   * getColumns patterns cannot be escaped by asking here.
   */
  public String getSearchStringEscape() throws SQLException { throw new SQLFeatureNotSupportedException("getSearchStringEscape"); }
  /**
   * Extra identifier characters are not listed either.
   */
  public String getExtraNameCharacters() throws SQLException { throw new SQLFeatureNotSupportedException("getExtraNameCharacters"); }
  /**
   * ALTER TABLE support is not reported for adding or dropping a column.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new SQLFeatureNotSupportedException("supportsAlterTableWithAddColumn"); }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new SQLFeatureNotSupportedException("supportsAlterTableWithDropColumn"); }
  /**
   * Column aliasing is not reported.
   */
  public boolean supportsColumnAliasing() throws SQLException { throw new SQLFeatureNotSupportedException("supportsColumnAliasing"); }
  /**
   * Whether a null plus a non-null gives null is not reported, so it can only be found by running
   * a query.
   */
  public boolean nullPlusNonNullIsNull() throws SQLException { throw new SQLFeatureNotSupportedException("nullPlusNonNullIsNull"); }
  /**
   * Both overloads refuse whatever the pair: supportsConvert(Types.INTEGER, Types.VARCHAR) throws
   * just as the no-argument form does.
   */
  public boolean supportsConvert() throws SQLException { throw new SQLFeatureNotSupportedException("supportsConvert"); }
  public boolean supportsConvert(int fromType, int toType) throws SQLException { throw new SQLFeatureNotSupportedException("supportsConvert"); }
  /**
   * Neither correlation-name question is answered.
   */
  public boolean supportsTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException("supportsTableCorrelationNames"); }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException("supportsDifferentTableCorrelationNames"); }
  /**
   * The five ORDER BY and GROUP BY questions, through supportsGroupByBeyondSelect, all refuse.
   */
  public boolean supportsExpressionsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException("supportsExpressionsInOrderBy"); }
  public boolean supportsOrderByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOrderByUnrelated"); }
  public boolean supportsGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException("supportsGroupBy"); }
  public boolean supportsGroupByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException("supportsGroupByUnrelated"); }
  public boolean supportsGroupByBeyondSelect() throws SQLException { throw new SQLFeatureNotSupportedException("supportsGroupByBeyondSelect"); }
  /**
   * LIKE escape support refuses, in line with getSearchStringEscape above.
   */
  public boolean supportsLikeEscapeClause() throws SQLException { throw new SQLFeatureNotSupportedException("supportsLikeEscapeClause"); }
  /**
   * Nothing here says whether a statement can yield more than one result.
   */
  public boolean supportsMultipleResultSets() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMultipleResultSets"); }
  /**
   * Whether several transactions can be open at once is not reported.
   */
  public boolean supportsMultipleTransactions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMultipleTransactions"); }
  /**
   * Whether columns can be declared non-nullable is not reported.
   */
  public boolean supportsNonNullableColumns() throws SQLException { throw new SQLFeatureNotSupportedException("supportsNonNullableColumns"); }
  /**
   * The six grammar and ANSI-92 level questions refuse, so no conformance level is claimed.
   */
  public boolean supportsMinimumSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMinimumSQLGrammar"); }
  public boolean supportsCoreSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCoreSQLGrammar"); }
  public boolean supportsExtendedSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException("supportsExtendedSQLGrammar"); }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new SQLFeatureNotSupportedException("supportsANSI92EntryLevelSQL"); }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new SQLFeatureNotSupportedException("supportsANSI92IntermediateSQL"); }
  public boolean supportsANSI92FullSQL() throws SQLException { throw new SQLFeatureNotSupportedException("supportsANSI92FullSQL"); }
  /**
   * Integrity enhancement support refuses.
   */
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new SQLFeatureNotSupportedException("supportsIntegrityEnhancementFacility"); }
  /**
   * The three outer join questions refuse, so which join forms work cannot be read from here.
   */
  public boolean supportsOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOuterJoins"); }
  public boolean supportsFullOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException("supportsFullOuterJoins"); }
  public boolean supportsLimitedOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException("supportsLimitedOuterJoins"); }
  /**
   * The terms and the catalog separator and position refuse, so a caller qualifying names as
   * catalog, schema and table gets no separator from this object.
   */
  public String getSchemaTerm() throws SQLException { throw new SQLFeatureNotSupportedException("getSchemaTerm"); }
  public String getProcedureTerm() throws SQLException { throw new SQLFeatureNotSupportedException("getProcedureTerm"); }
  public String getCatalogTerm() throws SQLException { throw new SQLFeatureNotSupportedException("getCatalogTerm"); }
  public boolean isCatalogAtStart() throws SQLException { throw new SQLFeatureNotSupportedException("isCatalogAtStart"); }
  public String getCatalogSeparator() throws SQLException { throw new SQLFeatureNotSupportedException("getCatalogSeparator"); }
  /**
   * The ten questions on where schema and catalog names may appear all refuse.
   */
  public boolean supportsSchemasInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSchemasInDataManipulation"); }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSchemasInProcedureCalls"); }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSchemasInTableDefinitions"); }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSchemasInIndexDefinitions"); }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSchemasInPrivilegeDefinitions"); }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCatalogsInDataManipulation"); }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCatalogsInProcedureCalls"); }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCatalogsInTableDefinitions"); }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCatalogsInIndexDefinitions"); }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCatalogsInPrivilegeDefinitions"); }
  /**
   * Positioned update and delete, and SELECT FOR UPDATE, are not reported.
   */
  public boolean supportsPositionedDelete() throws SQLException { throw new SQLFeatureNotSupportedException("supportsPositionedDelete"); }
  public boolean supportsPositionedUpdate() throws SQLException { throw new SQLFeatureNotSupportedException("supportsPositionedUpdate"); }
  public boolean supportsSelectForUpdate() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSelectForUpdate"); }
  /**
   * This throws even though getProcedures and getProcedureColumns above go to impl. Asking for the
   * list works, but asking whether procedures are supported throws.
   */
  public boolean supportsStoredProcedures() throws SQLException { throw new SQLFeatureNotSupportedException("supportsStoredProcedures"); }
  /**
   * The five subquery questions refuse.
   */
  public boolean supportsSubqueriesInComparisons() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSubqueriesInComparisons"); }
  public boolean supportsSubqueriesInExists() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSubqueriesInExists"); }
  public boolean supportsSubqueriesInIns() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSubqueriesInIns"); }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSubqueriesInQuantifieds"); }
  public boolean supportsCorrelatedSubqueries() throws SQLException { throw new SQLFeatureNotSupportedException("supportsCorrelatedSubqueries"); }
  /**
   * UNION and UNION ALL support are not reported.
   */
  public boolean supportsUnion() throws SQLException { throw new SQLFeatureNotSupportedException("supportsUnion"); }
  public boolean supportsUnionAll() throws SQLException { throw new SQLFeatureNotSupportedException("supportsUnionAll"); }
  /**
   * Whether cursors and statements survive a commit or rollback is not reported, and all four
   * questions refuse.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOpenCursorsAcrossCommit"); }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOpenCursorsAcrossRollback"); }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOpenStatementsAcrossCommit"); }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException("supportsOpenStatementsAcrossRollback"); }
  /**
   * Each getMax limit through getMaxUserNameLength throws rather than returning 0. Under JDBC, 0
   * means no limit or unknown, so a refusal cannot be mistaken for unlimited.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxBinaryLiteralLength"); }
  public int getMaxCharLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxCharLiteralLength"); }
  public int getMaxColumnNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnNameLength"); }
  public int getMaxColumnsInGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnsInGroupBy"); }
  public int getMaxColumnsInIndex() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnsInIndex"); }
  public int getMaxColumnsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnsInOrderBy"); }
  public int getMaxColumnsInSelect() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnsInSelect"); }
  public int getMaxColumnsInTable() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxColumnsInTable"); }
  /**
   * The connection limit refuses, so no pool size can be taken from here.
   */
  public int getMaxConnections() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxConnections"); }
  public int getMaxCursorNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxCursorNameLength"); }
  public int getMaxIndexLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxIndexLength"); }
  public int getMaxSchemaNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxSchemaNameLength"); }
  public int getMaxProcedureNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxProcedureNameLength"); }
  public int getMaxCatalogNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxCatalogNameLength"); }
  public int getMaxRowSize() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxRowSize"); }
  /**
   * Whether the row size counts blobs refuses along with the row size itself.
   */
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new SQLFeatureNotSupportedException("doesMaxRowSizeIncludeBlobs"); }
  public int getMaxStatementLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxStatementLength"); }
  public int getMaxStatements() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxStatements"); }
  public int getMaxTableNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxTableNameLength"); }
  public int getMaxTablesInSelect() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxTablesInSelect"); }
  public int getMaxUserNameLength() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxUserNameLength"); }
  /**
   * The default isolation level refuses, so it cannot be learned here.
   */
  public int getDefaultTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException("getDefaultTransactionIsolation"); }
  /**
   * supportsTransactions throws rather than answering, so a framework that checks it before
   * turning off auto commit needs to catch the exception.
   */
  public boolean supportsTransactions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsTransactions"); }
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw new SQLFeatureNotSupportedException("supportsTransactionIsolationLevel"); }
  /**
   * The four questions on mixing data definition with transactions, through
   * dataDefinitionIgnoredInTransactions, refuse.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new SQLFeatureNotSupportedException("supportsDataDefinitionAndDataManipulationTransactions"); }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new SQLFeatureNotSupportedException("supportsDataManipulationTransactionsOnly"); }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new SQLFeatureNotSupportedException("dataDefinitionCausesTransactionCommit"); }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new SQLFeatureNotSupportedException("dataDefinitionIgnoredInTransactions"); }
  /**
   * getTableTypes refuses while getTables accepts a types array, so the strings to put in that
   * array cannot be listed from here.
   */
  public ResultSet getTableTypes() throws SQLException { throw new SQLFeatureNotSupportedException("getTableTypes"); }
  /**
   * Column and table privilege lookups are not forwarded to impl, unlike the catalog calls above.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getColumnPrivileges"); }
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getTablePrivileges"); }
  /**
   * Row identifier, version column, cross reference and index lookups refuse. Of the key lookups,
   * only imported, exported and primary keys are forwarded.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException("getBestRowIdentifier"); }
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException("getVersionColumns"); }
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw new SQLFeatureNotSupportedException("getCrossReference"); }
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException("getIndexInfo"); }
  /**
   * Result set type and concurrency questions refuse for every argument.
   */
  public boolean supportsResultSetType(int type) throws SQLException { throw new SQLFeatureNotSupportedException("supportsResultSetType"); }
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException("supportsResultSetConcurrency"); }
  /**
   * The nine visibility and detection questions take a result set type but refuse for each one.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("ownUpdatesAreVisible"); }
  public boolean ownDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("ownDeletesAreVisible"); }
  public boolean ownInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("ownInsertsAreVisible"); }
  public boolean othersUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("othersUpdatesAreVisible"); }
  public boolean othersDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("othersDeletesAreVisible"); }
  public boolean othersInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException("othersInsertsAreVisible"); }
  public boolean updatesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException("updatesAreDetected"); }
  public boolean deletesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException("deletesAreDetected"); }
  public boolean insertsAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException("insertsAreDetected"); }
  /**
   * Batch update support refuses.
   */
  public boolean supportsBatchUpdates() throws SQLException { throw new SQLFeatureNotSupportedException("supportsBatchUpdates"); }
  /**
   * getUDTs refuses, like the type lookups getSuperTypes, getSuperTables and getAttributes below.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException("getUDTs"); }
  /**
   * Savepoints, named parameters, multiple open results and generated keys are not reported.
   */
  public boolean supportsSavepoints() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSavepoints"); }
  public boolean supportsNamedParameters() throws SQLException { throw new SQLFeatureNotSupportedException("supportsNamedParameters"); }
  public boolean supportsMultipleOpenResults() throws SQLException { throw new SQLFeatureNotSupportedException("supportsMultipleOpenResults"); }
  public boolean supportsGetGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException("supportsGetGeneratedKeys"); }
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getSuperTypes"); }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getSuperTables"); }
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getAttributes"); }
  /**
   * Both holdability questions refuse.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException("supportsResultSetHoldability"); }
  public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getResultSetHoldability"); }
  /**
   * The database and JDBC versions refuse. Only the driver's own major and minor versions are
   * answered.
   */
  public int getDatabaseMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException("getDatabaseMajorVersion"); }
  public int getDatabaseMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException("getDatabaseMinorVersion"); }
  public int getJDBCMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException("getJDBCMajorVersion"); }
  public int getJDBCMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException("getJDBCMinorVersion"); }
  /**
   * The SQLState convention cannot be read here, though the driver raises codes such as 22018 from
   * BaseData's conversions.
   */
  public int getSQLStateType() throws SQLException { throw new SQLFeatureNotSupportedException("getSQLStateType"); }
  public boolean locatorsUpdateCopy() throws SQLException { throw new SQLFeatureNotSupportedException("locatorsUpdateCopy"); }
  public boolean supportsStatementPooling() throws SQLException { throw new SQLFeatureNotSupportedException("supportsStatementPooling"); }
  /**
   * getRowIdLifetime throws instead of returning one of the RowIdLifetime constants.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException("getRowIdLifetime"); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException("supportsStoredFunctionsUsingCallSyntax"); }
  /**
   * autoCommitFailureClosesAllResultSets and getClientInfoProperties both refuse.
   */
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException("autoCommitFailureClosesAllResultSets"); }
  public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException("getClientInfoProperties"); }
  /**
   * Function and function column lookups refuse, though the matching procedure lookups above are
   * forwarded.
   */
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getFunctions"); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getFunctionColumns"); }
  /**
   * Pseudo column lookup refuses.
   */
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("getPseudoColumns"); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException("generatedKeyAlwaysReturned"); }
  /**
   * getMaxLogicalLobSize throws instead of returning 0, as the other limits do.
   */
  public long getMaxLogicalLobSize() throws SQLException { throw new SQLFeatureNotSupportedException("getMaxLogicalLobSize"); }
  /**
   * Ref cursor and sharding support refuse like the rest, so no method in this tail answers.
   */
  public boolean supportsRefCursors() throws SQLException { throw new SQLFeatureNotSupportedException("supportsRefCursors"); }
  public boolean supportsSharding() throws SQLException { throw new SQLFeatureNotSupportedException("supportsSharding"); }
}
