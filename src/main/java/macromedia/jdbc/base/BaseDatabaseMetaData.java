/*
 * Implements java.sql.DatabaseMetaData over a BaseConnection and a BaseImplDatabaseMetaData. User
 * name, product name and version, and procedure columns come from the impl object; URL and
 * read-only state come from the connection; driver name and version are derived locally. Every
 * other method gives a fixed answer, mostly false, zero or an empty string, with transactions,
 * savepoints, batches, stored procedures and multiple result sets reported as supported. Other
 * catalog queries and the numeric database version throw the connection's exception 6011.
 */
package macromedia.jdbc.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * java.sql.DatabaseMetaData: the server's product and version as it reported them, the driver's
 * own name and version, and the catalog results the driver's BaseImplDatabaseMetaData supplies.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Source of the URL, read-only flag, open check and exceptions object, and its class name
     * yields the driver name.
     */
    private BaseConnection connection;

    private BaseImplDatabaseMetaData implMetaData;

    public BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData implMetaData) {
        this.connection = connection;
        this.implMetaData = implMetaData;
    }

    /**
     * Builds a new exception object each call; callers throw what it returns.
     */
    private SQLException notSupported() {
        return connection.exceptions.getException(6011);
    }

    /**
     * The same connection this object was built with, not a copy.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    public String getURL() throws SQLException {
        return connection.getURL();
    }

    public String getUserName() throws SQLException {
        // These three pass straight to the impl object and, unlike getProcedureColumns, make no
        // open check here.
        return implMetaData.getUserName();
    }

    public String getDatabaseProductName() throws SQLException {
        return implMetaData.getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException {
        return implMetaData.getDatabaseProductVersion();
    }

    public String getDriverName() throws SQLException {
        // Drops the last ten characters on the assumption that the connection's simple class name
        // ends in "Connection", so a class XyzConnection gives "Xyz". A simple name shorter than
        // ten characters throws.
        String name = connection.getClass().getSimpleName();
        return name.substring(0, name.length() - "Connection".length());
    }

    public String getDriverVersion() throws SQLException {
        // Joined with a dot, so major 5 and minor 1 would give "5.1".
        return BaseDriver.MAJOR_VERSION + "." + BaseDriver.MINOR_VERSION;
    }

    public int getDriverMajorVersion() {
        return BaseDriver.MAJOR_VERSION;
    }

    public int getDriverMinorVersion() {
        return BaseDriver.MINOR_VERSION;
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        // Fails on a closed connection before the impl object is reached; the impl receives the
        // connection with the patterns unchanged.
        connection.checkOpen();
        return implMetaData.getProcedureColumns(connection, catalog, schemaPattern, procedureNamePattern,
                columnNamePattern);
    }

    /**
     * Claims JDBC 4.2 whatever the runtime supports.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    /**
     * The major and minor database versions always throw, even though getDatabaseProductVersion
     * can return a version string.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw notSupported(); }
    public int getDatabaseMinorVersion() throws SQLException { throw notSupported(); }
    /**
     * Quoted identifiers use the double quote.
     */
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * Read live from the connection each call, so it follows setReadOnly.
     */
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public boolean supportsTransactions() throws SQLException { return true; }
    /**
     * READ_COMMITTED is both the default and the only level reported as supported; any other
     * constant gives false.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsSavepoints() throws SQLException { return true; }
    public boolean supportsBatchUpdates() throws SQLException { return true; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    public boolean supportsMultipleResultSets() throws SQLException { return true; }
    /**
     * Only forward-only, read-only result sets are reported, and cursors are closed at commit, in
     * line with the false answers for open cursors across commit and rollback.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * The constant inherited from DatabaseMetaData, declaring SQLSTATE values in the SQL
     * standard's form.
     */
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    /**
     * Unwraps only to a type this object already is, such as DatabaseMetaData or this class; any
     * other type throws exception 6011 instead of returning null. isWrapperFor applies the same
     * test.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) { return iface.cast(this); } throw notSupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    /**
     * From here on every answer is a constant that does not consult the server or the connection.
     */
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    /**
     * None of the four null-ordering answers is true, so a caller cannot learn where nulls sort.
     */
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * All identifier-case answers are false, both quoted and unquoted, so callers get no hint
     * whether names are folded.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    /**
     * The keyword and function lists are empty strings, and so is the search escape, so callers
     * find no escape character to use in patterns.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getSearchStringEscape() throws SQLException { return ""; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    /**
     * The SQL feature flags below are all false, including GROUP BY, UNION, outer joins, LIKE
     * escapes and even the minimum ODBC grammar, regardless of what the server accepts.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int argument0, int argument1) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    /**
     * Schema, procedure and catalog terms and the catalog separator are empty, and
     * catalog-at-start is false.
     */
    public String getSchemaTerm() throws SQLException { return ""; }
    public String getProcedureTerm() throws SQLException { return ""; }
    public String getCatalogTerm() throws SQLException { return ""; }
    public boolean isCatalogAtStart() throws SQLException { return false; }
    public String getCatalogSeparator() throws SQLException { return ""; }
    /**
     * Schema and catalog names are reported as usable in no statement kind.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    /**
     * Positioned updates, SELECT FOR UPDATE and every subquery form are reported as unsupported.
     */
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    /**
     * Cursors and statements are reported as not surviving commit or rollback.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    /**
     * Every limit is 0, which the JDBC interface defines as no limit or not known.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    /**
     * False, so callers cannot assume BLOBs count toward the reported row size.
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    /**
     * No DDL-in-transaction behaviour is claimed, although supportsTransactions is true.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * The catalog queries below throw exception 6011 rather than returning an empty result set, so
     * callers must handle SQLException.
     */
    public ResultSet getProcedures(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getTables(String argument0, String argument1, String argument2, String[] argument3) throws SQLException { throw notSupported(); }
    public ResultSet getSchemas() throws SQLException { throw notSupported(); }
    public ResultSet getCatalogs() throws SQLException { throw notSupported(); }
    public ResultSet getTableTypes() throws SQLException { throw notSupported(); }
    public ResultSet getColumns(String argument0, String argument1, String argument2, String argument3) throws SQLException { throw notSupported(); }
    public ResultSet getColumnPrivileges(String argument0, String argument1, String argument2, String argument3) throws SQLException { throw notSupported(); }
    public ResultSet getTablePrivileges(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getBestRowIdentifier(String argument0, String argument1, String argument2, int argument3, boolean argument4) throws SQLException { throw notSupported(); }
    public ResultSet getVersionColumns(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getPrimaryKeys(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getImportedKeys(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getExportedKeys(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getCrossReference(String argument0, String argument1, String argument2, String argument3, String argument4, String argument5) throws SQLException { throw notSupported(); }
    public ResultSet getTypeInfo() throws SQLException { throw notSupported(); }
    public ResultSet getIndexInfo(String argument0, String argument1, String argument2, boolean argument3, boolean argument4) throws SQLException { throw notSupported(); }
    /**
     * Update, delete and insert visibility and detection are false for every result-set type
     * passed.
     */
    public boolean ownUpdatesAreVisible(int argument0) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int argument0) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int argument0) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int argument0) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int argument0) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int argument0) throws SQLException { return false; }
    public boolean updatesAreDetected(int argument0) throws SQLException { return false; }
    public boolean deletesAreDetected(int argument0) throws SQLException { return false; }
    public boolean insertsAreDetected(int argument0) throws SQLException { return false; }
    /**
     * User-defined, super-type and attribute queries throw like the other catalog queries.
     */
    public ResultSet getUDTs(String argument0, String argument1, String argument2, int[] argument3) throws SQLException { throw notSupported(); }
    /**
     * Named parameters, several open results at once and generated keys are reported unsupported,
     * although supportsMultipleResultSets is true.
     */
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public ResultSet getSuperTypes(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getSuperTables(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getAttributes(String argument0, String argument1, String argument2, String argument3) throws SQLException { throw notSupported(); }
    /**
     * False for every holdability value passed, including the CLOSE_CURSORS_AT_COMMIT that
     * getResultSetHoldability returns.
     */
    public boolean supportsResultSetHoldability(int argument0) throws SQLException { return false; }
    /**
     * False for locator copies and for statement pooling.
     */
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public ResultSet getSchemas(String argument0, String argument1) throws SQLException { throw notSupported(); }
    /**
     * Call syntax for stored functions is reported unsupported, and a failed auto-commit is not
     * said to close result sets.
     */
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    /**
     * Client-info, function and pseudo-column queries also throw exception 6011.
     */
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported(); }
    public ResultSet getFunctions(String argument0, String argument1, String argument2) throws SQLException { throw notSupported(); }
    public ResultSet getFunctionColumns(String argument0, String argument1, String argument2, String argument3) throws SQLException { throw notSupported(); }
    public ResultSet getPseudoColumns(String argument0, String argument1, String argument2, String argument3) throws SQLException { throw notSupported(); }
    /**
     * False, so callers cannot rely on generated keys being returned.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
}
