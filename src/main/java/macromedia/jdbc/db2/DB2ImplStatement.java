/*
 * Runs SQL for a DB2 connection over DRDA by building prepare, describe, open-query and execute
 * requests, then walking the replies to hand out result sets and update counts. Each statement
 * claims a section in a sub-package of the connection's package, and the resulting package token
 * is shared by the two request objects it keeps: one for type 1 statements, which open a query,
 * and one for all other types. setReader and setWriter create those request objects, so both must
 * run before describe, execute or reset. setSQL clears the prepare, describe and section flags so
 * that the next execute prepares again. After execute, getNextResultType reads replies on demand,
 * and close either frees the section or marks it for close, then calls reset.
 */
package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseImplResultSet;
import macromedia.jdbc.base.BaseImplStatement;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameterInfo;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.base.BaseSQL;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import macromedia.jdbc.db2.drda.DRDACommunication;
import macromedia.jdbc.db2.drda.DRDAExecuteStatementRequest;
import macromedia.jdbc.db2.drda.DRDAPkgNamCsn;
import macromedia.jdbc.db2.drda.DRDAQueryStatementRequest;
import macromedia.jdbc.db2.drda.DRDARequest;
import macromedia.jdbc.db2.drda.DRDAStatementRequest;
import macromedia.jdbc.db2.drda.DRDAUtil;
import macromedia.util.UtilException;

public class DB2ImplStatement extends BaseImplStatement
{

	private static String footprint = "$Revision:   3.39.1.2  $";

	/**
	 * Copied from implConn in the constructor; supplies the server options (serverOS, serverType,
	 * enableDescribeParam and others) that choose branches throughout.
	 */
	public DRDACommunication comm;

	public DB2ImplConnection implConn;

	/**
	 * Points at queryStmtReq or executeStmtReq, whichever the last describe or execute used; later
	 * reply reading goes through it, and reset sets it back to null.
	 */
	DRDAStatementRequest request;

	DRDAExecuteStatementRequest executeStmtReq;

	DRDAQueryStatementRequest queryStmtReq;

	/**
	 * Result sets returned by a stored procedure call, taken from request.resultSetArray;
	 * currentResultSetNumber indexes into it and is reset to 0 when the array is closed.
	 */
	DB2ImplResultSet resultSetArray[];

	int currentResultSetNumber;

	DB2ImplResultSet resultSet;

	/**
	 * Reply-walking state: execute and reset set it to 0, and getNextResultType moves it on; once
	 * it holds 1, getNextResultType returns 1 without reading any reply.
	 */
	int resultType;

	/**
	 * True once a section and package token have been chosen for the current SQL; setSQL and reset
	 * clear it so the next execute or describe chooses again.
	 */
	boolean isInitialized;

	/**
	 * Text actually sent to the server: the formatted SQL from setSQL, possibly with line breaks
	 * replaced and addToCreateTable appended.
	 */
	String nativeSql;

	/**
	 * Set once describeParameters has run for this SQL; execute then copies parameter infos from
	 * baseParams instead of describing again.
	 */
	boolean hasParamInfo;

	boolean isStoredProc;

	public String procedureName;

	public String procedureParamList;

	public boolean haveProcedureInfo;

	String addToCreateTable;

	/**
	 * Section within implConn's package that this statement's requests use; subPackage holds the
	 * letter appended to the package name for it.
	 */
	int sectionNumber;

	String subPackage;

	String packageName;

	/**
	 * Built in initializePackageConsistencyToken and pushed into both request objects, so queries
	 * and other statements address the same section.
	 */
	DRDAPkgNamCsn packageConsistencyToken;

	int resultSetScrollType;

	int resultSetConcurrency;

	public BaseExceptions exceptions;

	/**
	 * When true, the next execute sends PRPSQLSTT before executing or opening; it is cleared after
	 * a prepare and set again by setSQL, reset or the connection's section marks.
	 */
	private boolean needsToBePrepared;

	private boolean needsNewColumnDescriptions;

	/**
	 * True when the current request opened a cursor; getNextResultType then reports one result set
	 * and then 1 without reading another reply.
	 */
	boolean isCursorSelect;

	/**
	 * Type of the SQL that setSQL replaced; execute compares it with the current type to decide
	 * whether a new section is needed.
	 */
	int previousSQL;

	boolean cursorWithHold;

	/**
	 * First parameter set of the current execution, passed to the request objects; its infos are
	 * copied onto the next set when they were already described.
	 */
	BaseParameters baseParams;

	public DRDAByteOrderedDataWriter writer;

	public DRDAByteOrderedDataReader reader;

	/**
	 * Section states passed to implConn.markThisSectionNumber; SECTION_FREE is not passed anywhere
	 * in this class.
	 */
	public static final int SECTION_FREE = -1;

	public static final int SECTION_IN_USE = 1;

	public static final int SECTION_MARKED_FOR_CLOSE = 2;

	public static final int SECTION_MARKED_FOR_PREPARE = 3;

	/**
	 * Only stores the arguments and resets the flags; the request objects are built later by
	 * setReader and setWriter because they need both streams.
	 */
	public DB2ImplStatement(DB2ImplConnection implConn, int resultSetScrollType, int resultSetConcurrency, BaseExceptions exceptions)
			throws SQLException
	{

		this.implConn = implConn;

		this.comm = this.implConn.comm;

		this.resultSetScrollType = resultSetScrollType;

		this.resultSetConcurrency = resultSetConcurrency;

		this.isStoredProc = false;

		this.request = null;

		this.resultSet = null;

		this.resultType = 0;

		this.procedureName = null;

		this.exceptions = exceptions;

		this.needsToBePrepared = true;

		this.needsNewColumnDescriptions = true;

		this.isCursorSelect = false;

		this.cursorWithHold = false;

		this.procedureParamList = null;

		this.haveProcedureInfo = false;

		this.resultSetArray = null;

		this.currentResultSetNumber = 0;

		this.previousSQL = 0;

		this.hasParamInfo = false;

		this.nativeSql = null;
	}

	public void setReader(DRDAByteOrderedDataReader reader)
	{

		this.reader = reader;

		// Whichever of setReader and setWriter runs first builds both request objects with the
		// other stream still null; the second call then fills that stream in. The token may still
		// be null here; initializePackageConsistencyToken sets it on both objects later.
		if (this.queryStmtReq == null)
			this.queryStmtReq = new DRDAQueryStatementRequest(this.implConn, this.comm, this.reader, this.writer,
					this.packageConsistencyToken);

		if (this.executeStmtReq == null)
			this.executeStmtReq = new DRDAExecuteStatementRequest(this.implConn, this.comm, this.reader, this.writer, this,
					this.packageConsistencyToken);

		this.executeStmtReq.reader = this.reader;

		this.queryStmtReq.reader = this.reader;
	}

	public void setWriter(DRDAByteOrderedDataWriter writer)
	{

		this.writer = writer;

		if (this.queryStmtReq == null)
			this.queryStmtReq = new DRDAQueryStatementRequest(this.implConn, this.comm, this.reader, this.writer,
					this.packageConsistencyToken);

		if (this.executeStmtReq == null)
			this.executeStmtReq = new DRDAExecuteStatementRequest(this.implConn, this.comm, this.reader, this.writer, this,
					this.packageConsistencyToken);

		this.queryStmtReq.writer = this.writer;

		this.executeStmtReq.writer = this.writer;
	}

	public void setCursorHoldability(boolean cursorWithHold)
	{

		this.cursorWithHold = cursorWithHold;
	}

	public void setAddToCreateTable(String addToCreateTable)
	{

		this.addToCreateTable = addToCreateTable;
	}

	/**
	 * Returns result column descriptions stamped with table and schema. The single table named in
	 * the FROM specification is split at its first dot, so "PAY.EMP" gives schema "PAY" and table
	 * "EMP", while an unqualified name leaves the schema empty. Only a type 1 statement with stale
	 * descriptions is prepared here; other types use whatever the current request already holds.
	 */
	public BaseColumns describeColumns(BaseColumns columns)
		throws SQLException
	{

		BaseColumns columnDescriptions = null;

		String tableName = "";

		String schemaName = "";

		if (this.sql != null)
		{

			tableName = this.sql.getSingleTableFromSpecification();

			if (tableName == null)
				tableName = "";

			if (tableName != "")
			{

				int dotIndex = tableName.indexOf(".");

				if (dotIndex != -1)
				{

					schemaName = tableName.substring(0, dotIndex);

					tableName = tableName.substring(dotIndex + 1, tableName.length());
				}
			}

			if (this.needsNewColumnDescriptions)
			{

				// Old descriptions are dropped so that the reply to the prepare below fills in
				// fresh ones.
				if (this.request != null)
					this.request.columnDescriptions = null;

				String formatted = this.sql.getFormatted();

				if (this.isInitialized == false)
					initializePackageConsistencyToken();

				// Only type 1 is handled; other types send nothing here and fall through to the
				// existing request's descriptions.
				switch (this.sql.getType())
				{

				case 1:

					this.request = this.queryStmtReq;

					this.request.writePRPSQLSTT(formatted, true, true);

					this.request.submitRequest();

					this.request.processMode = 2;

					this.request.processReply(this.warnings);

					// Prepared and described in one round trip, so execute skips the prepare for
					// this SQL and opens the query directly.
					this.needsToBePrepared = false;

					this.needsNewColumnDescriptions = false;

					this.isCursorSelect = true;

					break;
				}
			}

			// For a stored procedure with an open result set, a cached result set supplies its own
			// descriptions, chosen by currentResultSetNumber; otherwise the request's are used.
			if (this.isStoredProc && this.resultSet != null)
			{

				if (this.resultSet.isCachedResultSet)

					columnDescriptions = this.resultSetArray[this.currentResultSetNumber].getColumnDescriptions();
				else

					columnDescriptions = this.request.columnDescriptions;
			}
			else if (this.databaseMetaDataResultSet == 0)

				columnDescriptions = this.request.columnDescriptions;
			else
			{

				// Metadata result sets keep the caller's descriptions, which still get the table
				// and schema stamped below.
				columnDescriptions = columns;
			}
		}
		else
		{

			columnDescriptions = columns;
		}

		if (columnDescriptions != null)
		{

			// Descriptions are 1-based, hence i + 1; each column is also flagged with
			// isAutoIncrementDeterminedPostDescribe. A null description list is returned
			// unchanged.
			for (int i = 0; i < columnDescriptions.count(0); i++)
			{

				columnDescriptions.get(i + 1).tableName = tableName;

				columnDescriptions.get(i + 1).schemaName = schemaName;

				columnDescriptions.get(i + 1).isAutoIncrementDeterminedPostDescribe = true;
			}

			return columnDescriptions;
		}
		else
		{

			return columnDescriptions;
		}
	}

	/**
	 * Fills parameter infos in one of three ways: blank infos when enableDescribeParam is off,
	 * procedure metadata for type 3 (once, guarded by haveProcedureInfo), or a server describe
	 * otherwise. hasParamInfo is set at the end in every branch, including when only blank infos
	 * were stored.
	 */
	public void describeParameters(BaseParameters parameters)
		throws SQLException
	{

		if (!this.comm.enableDescribeParam)
		{

			for (int i = 0; i < parameters.count(); i++)

				parameters.setParameterInfo(i, new BaseParameterInfo());
		}
		else if (this.sql.getType() == 3)
		{

			if (!this.haveProcedureInfo)
				getStoredProcedureInformation(parameters);
		}
		else if (!this.hasParamInfo)
		{

			// Every parameter starts from a blank info before the describe reply is processed.
			for (int i = 0; i < parameters.count(); i++)

				parameters.setParameterInfo(i, new BaseParameterInfo());

			if (this.isInitialized == false)
				initializePackageConsistencyToken();

			// DSCSQLSTT goes through this.request, so an unprepared statement is first prepared
			// with the request object matching its type, which also receives these parameters.
			if (this.needsToBePrepared)
			{

				String formatted = this.sql.getFormatted();

				switch (this.sql.getType())
				{

				case 1:

					this.queryStmtReq.setToPrepared();

					this.queryStmtReq.setParameters(parameters);

					this.request = this.queryStmtReq;

					this.request.writePRPSQLSTT(formatted, true, true);

					this.request.submitRequest();

					this.request.processMode = 2;

					this.request.processReply(this.warnings);

					this.needsToBePrepared = false;

					this.needsNewColumnDescriptions = false;

					this.isCursorSelect = true;

					break;

				default:

					this.executeStmtReq.setToPrepared();

					this.executeStmtReq.setParameters(parameters);

					this.request = this.executeStmtReq;

					this.request.writePRPSQLSTT(formatted, true, true);

					this.request.submitRequest();

					this.request.processMode = 2;

					this.request.processReply(this.warnings);

					this.needsToBePrepared = false;

					this.needsNewColumnDescriptions = false;

					this.isCursorSelect = false;
				}
			}

			// Describe the prepared statement; processMode 4 is set before processReply reads the
			// reply in that mode.
			this.request.writeDSCSQLSTT();

			this.request.submitRequest();

			this.request.processMode = 4;

			this.request.processReply(this.warnings);
		}

		this.hasParamInfo = true;

		return;
	}

	/**
	 * For no SQL an empty result set is returned; for type 3 the cached result set at
	 * currentResultSetNumber; otherwise the next reply is read and wrapped in a new
	 * DB2ImplResultSet over the request, whose hasWarnings flag is then cleared.
	 */
	public BaseImplResultSet getNextResultSet()
		throws SQLException
	{

		if (this.sql == null)

			this.resultSet = new DB2ImplResultSet();
		else if (this.sql.getType() == 3)

			this.resultSet = this.resultSetArray[this.currentResultSetNumber];
		else
		{

			this.request.processReply(this.warnings);

			this.resultSet = new DB2ImplResultSet(this.request, this.comm);

			this.request.hasWarnings = false;
		}

		return this.resultSet;
	}

	/**
	 * Advances through the replies of the last execute. For a type 1 statement: the first call
	 * returns 2, the next closes that result set and returns 1. For a procedure returning two
	 * result sets: the first call reads the reply and returns its type (a type of 1 is stored as
	 * 3); the second moves currentResultSetNumber from 0 to 1 and returns 2; the third finds 2 - 1
	 * <= 1 and returns 1. With no result sets, -1 <= 0 returns 1 at once.
	 */
	public int getNextResultType()
		throws SQLException
	{

		if (this.resultType == 1)

			return 1;

		if (this.sql == null)

			return 2;

		if (this.sql.getType() == 3)
		{

			if (this.resultType == 0)
			{

				this.request.processReply(this.warnings);

				this.resultType = this.request.getResultType();

				if (this.resultType == 1)
					this.resultType = 3;

				if (this.request.numResultSets >= 1)
					this.resultSetArray = this.request.resultSetArray;
			}
			else
			{

				if (this.resultType == 3)
					this.request.processReply(this.warnings);

				// Reached when numResultSets - 1 <= currentResultSetNumber, meaning the last
				// result set has already been reported.
				if (this.request.numResultSets - 1 <= this.currentResultSetNumber)
				{

					this.resultType = 1;
				}
				else
				{

					this.currentResultSetNumber += 1;

					this.resultType = 2;
				}
			}
		}
		else
		{

			// A pending result set is closed before moving on, and is built first if the caller
			// never fetched it.
			if (this.resultType == 2)
			{

				if (this.resultSet == null)
				{

					this.resultSet = (DB2ImplResultSet) getNextResultSet();

					this.resultSet.setWarnings(this.warnings);

					this.resultSet.setImplStatement(this);
				}

				this.resultSet.close();

				this.resultSet = null;
			}

			if (this.isCursorSelect)
			{

				if (this.resultType == 0)
					this.resultType = 2;
				else
				{

					this.resultType = 1;
				}
			}
			else
			{

				try
				{

					this.request.processReply(this.warnings);

					// The first reply of type 1 is reported as 3 with
					// checkingForAdditionalUpdateCounts set; this.resultType stays 0, so the next
					// call reads another reply.
					if ((this.request.getResultType() == 1) && (this.resultType == 0))
					{

						this.request.checkingForAdditionalUpdateCounts = true;

						this.request.resultType = 3;

						return 3;
					}

					this.resultType = this.request.getResultType();
				}
				catch (SQLException e)
				{

					// -301: parameter type mismatch; retry once the parameter descriptions are known
					if ((e.getErrorCode() == -301) && (this.comm.enableDescribeParam))
					{

						// reExecuteWithParamInfos describes and converts the parameters, runs
						// execute again and returns the new reply's type in place of the failed
						// one.
						this.request.reExecutingWithParamInfos = true;

						this.resultType = reExecuteWithParamInfos();
					}
					else
					{

						throw e;
					}
				}
			}
		}

		return this.resultType;
	}

	/**
	 * Reads the count from the request's most recent reply, so it only has meaning after
	 * getNextResultType has read one.
	 */
	public int getNextRowsAffectedCount()
		throws SQLException
	{

		return this.request.getNumRowsAffected();
	}

	/**
	 * Chooses a section, settles parameter infos, closes earlier result sets and submits the
	 * request for the statement type. Only a type 1 statement that needs new descriptions reads a
	 * reply here; all other replies are read later by getNextResultType. resultType is set to 0 at
	 * the end so that reply walking starts afresh.
	 */
	public void execute()
		throws SQLException
	{

		if (this.sql == null)

			return;

		// Any stripNewlines value other than "false", in any letter case, turns stripping on.
		if (!this.implConn.stripNewlines.equalsIgnoreCase("false"))

			this.nativeSql = stripNewLines(this.nativeSql);

		// On an initialized statement the other branch marks the section in use unless the
		// connection has marked it for prepare.
		if (!this.isInitialized)
		{

			if (this.packageConsistencyToken != null)
			{

				// When a token already exists, a new section is taken if the statement kind
				// changed or it is a query. The old section is marked for close.
				if ((this.sql.getType() != this.previousSQL) || (this.sql.getType() == 1))
				{

					this.implConn.markThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null, SECTION_MARKED_FOR_CLOSE);

					initializePackageConsistencyToken();
				}
			}
			else
			{

				initializePackageConsistencyToken();
			}
		}
		else if (!this.implConn.isSectionMarkedForPrepare(this.sectionNumber, this.subPackage))
			this.implConn.markThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null, SECTION_IN_USE);

		// On serverOS 3 or 8, a section the connection marked for prepare forces a new prepare
		// even though this statement believes it is prepared.
		if ((this.comm.serverOS == 3) || (this.comm.serverOS == 8))
		{

			if (this.needsToBePrepared == false)

				this.needsToBePrepared = this.implConn.isSectionMarkedForPrepare(this.sectionNumber, this.subPackage);
		}

		// Only the first parameter set is used. When infos are already known they are copied from
		// the previous baseParams onto the new set, so a new set of values keeps the described
		// types without another round trip.
		if ((this.parameterSets != null) && (((BaseParameters) this.parameterSets.elementAt(0)).count() > 0))
		{

			if ((this.haveProcedureInfo) || (this.hasParamInfo))
			{

				BaseParameters parameters = (BaseParameters) this.parameterSets.elementAt(0);

				for (int i = 0; i < parameters.count(); i++)

					parameters.setParameterInfo(i, this.baseParams.getParameterInfo(i));

				this.baseParams = parameters;
			}
			else
			{

				this.baseParams = ((BaseParameters) this.parameterSets.elementAt(0));

				if (this.comm.serverType == 3)

					describeParameters(this.baseParams);
			}
		}

		// Earlier result sets are closed before the request objects are set up for the new
		// execution.
		closeResultSets();

		switch (this.sql.getType())
		{

		case 1:

			this.queryStmtReq.setToPrepared();

			this.queryStmtReq.setParameters(this.baseParams);

			this.request = this.queryStmtReq;

			if (this.needsToBePrepared)
			{

				// With usable descriptions kept, the prepare asks for no describe; otherwise
				// descriptions are requested again and processMode 3 is set.
				if ((this.needsNewColumnDescriptions) || (this.request.columnDescriptions == null))
				{

					this.request.columnDescriptions = null;

					this.request.writePRPSQLSTT(this.nativeSql, true, false);

					this.request.processMode = 3;
				}
				else
				{

					this.request.writePRPSQLSTT(this.nativeSql, false, false);
				}
			}

			((DRDAQueryStatementRequest) this.request).openQuery(this.warnings, false);

			this.request.submitRequest();

			// The reply is read now only when descriptions were requested, so that CLOB columns
			// can be detected before any rows are fetched.
			if (this.needsNewColumnDescriptions)
			{
				this.request.processReply(this.warnings);
				this.needsNewColumnDescriptions = false;

				// CLOB columns cause the query to be re-issued with those columns cast to
				// character types.
				if ((this.request.hasClobColumns == true))
					reFetchWithClobSubstitution();
			}

			this.request.processMode = 1;

			this.needsToBePrepared = false;

			this.isCursorSelect = true;

			break;

		// Type 2 appends addToCreateTable on serverOS 3 and then falls through to the default
		// branch.
		case 2:

			if ((this.comm.serverOS == 3) && (this.addToCreateTable != null))

				this.nativeSql = (this.nativeSql + " " + this.addToCreateTable);

		default:

			this.isCursorSelect = false;

			this.executeStmtReq.setToPrepared();

			this.executeStmtReq.setParameters(this.baseParams);

			this.request = this.executeStmtReq;

			// With parameters the statement is prepared when needed and run by EXCSQLSTT; without
			// them EXCSQLIMM sends the text directly, so no prepare takes place and
			// needsToBePrepared is left as it was.
			if (this.baseParams != null)
			{

				if (this.needsToBePrepared)
				{

					this.request.writePRPSQLSTT(this.nativeSql, false, false);

					this.needsToBePrepared = false;
				}

				((DRDAExecuteStatementRequest) this.request).writeEXCSQLSTT();

				this.request.submitRequest();
			}
			else
			{

				((DRDAExecuteStatementRequest) this.request).writeEXCSQLIMM(this.nativeSql);

				this.request.submitRequest();
			}

			this.request.processMode = 0;

			break;

		// Procedure metadata is loaded once; both branches send EXCSQLSTT, and only with
		// enableRealStoredProcPrepare is a prepare sent before it when needed.
		case 3:

			this.isStoredProc = true;

			this.isCursorSelect = false;

			if ((!this.haveProcedureInfo) && (this.baseParams != null))

				getStoredProcedureInformation(this.baseParams);

			this.executeStmtReq.setToPrepared();

			this.executeStmtReq.setParameters(this.baseParams);

			this.executeStmtReq.isStoredProcedure = true;

			this.executeStmtReq.spName = this.procedureName;

			this.request = this.executeStmtReq;

			if (this.comm.enableRealStoredProcPrepare)
			{

				if (this.needsToBePrepared)
				{

					this.request.writePRPSQLSTT(this.nativeSql, false, false);

					this.needsToBePrepared = false;
				}

				((DRDAExecuteStatementRequest) this.request).writeEXCSQLSTT();
			}
			else
			{

				((DRDAExecuteStatementRequest) this.request).writeEXCSQLSTT();
			}

			this.request.processMode = 0;

			this.request.submitRequest();

			this.needsNewColumnDescriptions = false;
		}

		// On servers that lose prepared state at commit, autocommit inside a global transaction
		// always forces a new prepare; otherwise the connection's section mark decides.
		if (this.comm.losesPreparedStateOnCommit)
		{

			if ((this.implConn.inAutoCommit) && (this.implConn.inGlobalTransaction))
				this.needsToBePrepared = true;
			else
			{

				this.needsToBePrepared = this.implConn.isSectionMarkedForPrepare(this.sectionNumber, this.subPackage);
			}
		}

		this.resultType = 0;

		return;
	}

	/**
	 * Loads parameter infos from DatabaseMetaData.getProcedureColumns. "S.P" is split at its first
	 * dot into schema S and name P; an unqualified name uses implConn.collectionId on serverOS 8,
	 * where procedureName is also rewritten to qualified form, and implConn.user on other servers.
	 * Both names are upper-cased and every column is requested with "%".
	 */
	public void getStoredProcedureInformation(BaseParameters parameters)
		throws SQLException
	{

		// Set before the lookup, so it stays true even when the lookup throws.
		this.haveProcedureInfo = true;

		String collectionId = null;

		String procName = null;

		int dotIndex = this.procedureName.indexOf(".");

		if (dotIndex == -1)
		{

			if (this.comm.serverOS == 8)
			{

				collectionId = this.implConn.collectionId;

				procName = this.procedureName;

				this.procedureName = (this.implConn.collectionId + "." + this.procedureName);
			}
			else
			{

				procName = this.procedureName;

				collectionId = this.implConn.user;
			}
		}
		else
		{

			collectionId = this.procedureName.substring(0, dotIndex);

			procName = this.procedureName.substring(dotIndex + 1);
		}

		DatabaseMetaData metaData = this.implConn.db2Connection.getMetaData();

		ResultSet procedureColumns = metaData.getProcedureColumns(this.implConn.databaseName,
				collectionId.toUpperCase(), procName.toUpperCase(), "%");

		for (int i = 0; i < parameters.count(); i++)
		{

			// Rows are consumed in order, one per parameter. No row for the first parameter raises
			// error -10013 naming the procedure; running out of rows later raises
			// INVALID_SP_PARAMS.
			if (!(procedureColumns.next()))
			{

				if (i == 0)
				{

					String[] args = new String[1];

					args[0] = this.procedureName;

					procedureColumns.close();

					throw this.exceptions.getException(-10013, args, "HY000", -10013);
				}

				procedureColumns.close();

				throw this.exceptions.getException(DB2LocalMessages.INVALID_SP_PARAMS);
			}

			BaseParameterInfo info = new BaseParameterInfo();

			info.signed = false;

			// Column 5 of getProcedureColumns is COLUMN_TYPE; 7 is TYPE_NAME, 8 PRECISION, 10
			// SCALE and 12 NULLABLE.
			switch (procedureColumns.getInt(5))
			{

			case DatabaseMetaData.procedureColumnIn:

				info.mode = 1;

				break;

			case DatabaseMetaData.procedureColumnInOut:

				info.mode = 2;

				break;

			case DatabaseMetaData.procedureColumnOut:

				info.mode = 4;

				break;

			default:

				info.mode = 0;
			}

			info.nativeTypeName = procedureColumns.getString(7).trim();

			info.precision = procedureColumns.getInt(8);

			info.scale = procedureColumns.getInt(10);

			if (procedureColumns.getInt(12) == DatabaseMetaData.procedureNullable)

				info.nullable = 1;
			else
			{

				info.nullable = 0;
			}

			// Type names not listed below leave sqlType and typeClassName at their
			// BaseParameterInfo defaults.
			if (info.nativeTypeName.equals("BIGINT"))
			{

				info.sqlType = Types.BIGINT;

				info.typeClassName = "java.sql.Types.BIGINT";
			}
			else if (info.nativeTypeName.equals("LONG VARCHAR FOR BIT DATA"))
			{

				info.sqlType = Types.LONGVARBINARY;

				info.typeClassName = "java.sql.Types.LONGVARBINARY";
			}
			else if (info.nativeTypeName.equals("VARCHAR() FOR BIT DATA"))
			{

				info.sqlType = Types.VARBINARY;

				info.typeClassName = "java.sql.Types.VARBINARY";
			}
			else if (info.nativeTypeName.equals("CHAR() FOR BIT DATA"))
			{

				info.sqlType = Types.BINARY;

				info.typeClassName = "java.sql.Types.BINARY";
			}
			else if (info.nativeTypeName.equals("LONG VARCHAR"))
			{

				info.sqlType = Types.LONGVARCHAR;

				info.typeClassName = "java.sql.Types.LONGVARCHAR";
			}
			else if ((info.nativeTypeName.equals("CHAR")) || (info.nativeTypeName.equals("CHARACTER")))
			{

				info.sqlType = Types.CHAR;

				info.typeClassName = "java.sql.Types.CHAR";
			}
			else if (info.nativeTypeName.equals("NUMERIC"))
			{

				info.sqlType = Types.NUMERIC;

				info.typeClassName = "java.sql.Types.NUMERIC";
			}
			else if (info.nativeTypeName.equals("DECIMAL"))
			{

				info.sqlType = Types.DECIMAL;

				info.typeClassName = "java.sql.Types.DECIMAL";
			}
			else if (info.nativeTypeName.equals("INTEGER"))
			{

				info.sqlType = Types.INTEGER;

				info.typeClassName = "java.sql.Types.INTEGER";
			}
			else if (info.nativeTypeName.equals("SMALLINT"))
			{

				info.sqlType = Types.SMALLINT;

				info.typeClassName = "java.sql.Types.SMALLINT";
			}
			else if (info.nativeTypeName.equals("FLOAT"))
			{

				info.sqlType = Types.FLOAT;

				info.typeClassName = "java.sql.Types.FLOAT";
			}
			else if (info.nativeTypeName.equals("REAL"))
			{

				info.sqlType = Types.REAL;

				info.typeClassName = "java.sql.Types.REAL";
			}
			else if ((info.nativeTypeName.equals("DOUBLE")) || (info.nativeTypeName.equals("DOUBLE PRECISION")))
			{

				info.sqlType = Types.DOUBLE;

				info.typeClassName = "java.sql.Types.DOUBLE";
			}
			else if ((info.nativeTypeName.equals("VARCHAR")) || (info.nativeTypeName.equals("CHARACTER VARYING")))
			{

				info.sqlType = Types.VARCHAR;

				info.typeClassName = "java.sql.Types.VARCHAR";
			}
			else if (info.nativeTypeName.equals("DATE"))
			{

				info.sqlType = Types.DATE;

				info.typeClassName = "java.sql.Types.DATE";
			}
			else if (info.nativeTypeName.equals("TIME"))
			{

				info.sqlType = Types.TIME;

				info.typeClassName = "java.sql.Types.TIME";
			}
			else if (info.nativeTypeName.equals("TIMESTAMP"))
			{

				info.sqlType = Types.TIMESTAMP;

				info.typeClassName = "java.sql.Types.TIMESTAMP";
			}
			else if (info.nativeTypeName.equals("CLOB"))
			{

				info.sqlType = Types.CLOB;

				info.typeClassName = "java.sql.Types.CLOB";
			}

			parameters.setParameterInfo(i, info);
		}

		procedureColumns.close();

		for (int i = 0; i < parameters.count(); i++)
		{

			BaseParameterInfo parameterInfo = parameters.getParameterInfo(i);

			// For each parameter with nothing in the second slot, a non-binary value in the first
			// slot takes its sqlType and scale from the procedure's declared type; binary values
			// keep theirs.
			if (parameters.get(i + 1, 2) == null)
			{

				BaseParameter parameter = parameters.get(i + 1, 1);

				if ((parameter != null) && (parameter.sqlType != Types.BINARY) && (parameter.sqlType != Types.VARBINARY)
						&& (parameter.sqlType != Types.LONGVARBINARY))
				{

					parameter.sqlType = parameterInfo.sqlType;

					parameter.scale = parameterInfo.scale;
				}
			}
		}

		procedureColumns.close();

		return;
	}

	/**
	 * Picks a sub-package and section. A type 3 statement without enableRealStoredProcPrepare uses
	 * "C" and asks for a section with (true, hasParams), where hasParams is true only if the first
	 * set holds a parameter. Everything else uses "B" for a held cursor or "A" otherwise, with
	 * (false, false). Both request objects must already exist, since the token is stored into
	 * both.
	 */
	private void initializePackageConsistencyToken()
		throws SQLException
	{

		this.isInitialized = true;

		if ((this.sql.getType() == 3) && (!this.comm.enableRealStoredProcPrepare))
		{

			this.isStoredProc = true;

			this.subPackage = "C";

			if (this.parameterSets != null)
			{

				if (((BaseParameters) this.parameterSets.elementAt(0)).count() > 0)

					this.sectionNumber = this.implConn.getAvailableSectionNumber(true, true);
				else
					this.sectionNumber = this.implConn.getAvailableSectionNumber(true, false);
			}
			else
			{

				this.sectionNumber = this.implConn.getAvailableSectionNumber(true, false);
			}
		}
		else
		{

			if (this.cursorWithHold)

				this.subPackage = "B";
			else
			{

				this.subPackage = "A";
			}

			this.sectionNumber = this.implConn.getAvailableSectionNumber(false, false);
		}

		// The letter is appended to the connection's package name; for a package "PKG" with a held
		// cursor the name is "PKGB".
		this.packageName = (this.implConn.packageName + this.subPackage);

		this.packageConsistencyToken = new DRDAPkgNamCsn(this.implConn.databaseName, this.implConn.collectionId, this.packageName,
				this.sectionNumber, null);

		((DRDARequest) this.queryStmtReq).packageConsistencyToken = this.packageConsistencyToken;

		((DRDARequest) this.executeStmtReq).packageConsistencyToken = this.packageConsistencyToken;

		return;
	}

	/**
	 * Records the old type for execute's section decision and clears the flags so that the next
	 * describe or execute prepares again and chooses a section again; the old section itself is
	 * released only later, by execute or close.
	 */
	protected void setSQL(BaseSQL sql)
	{

		if (this.sql != null)

			this.previousSQL = this.sql.getType();

		this.sql = sql;

		this.nativeSql = sql.getFormatted();

		this.needsToBePrepared = true;

		this.needsNewColumnDescriptions = true;

		this.isInitialized = false;

		this.hasParamInfo = false;
	}

	public void cancel()
		throws SQLException
	{

		// The cancel request belongs to the connection and is created on first use; it sends
		// cancelToken and reads the reply into this statement's warnings.
		if (this.implConn.cancelRequest == null)

			this.implConn.setUpCancelRequest();

		this.implConn.cancelRequest.writeCancelRequest(this.implConn.cancelToken);

		this.implConn.cancelRequest.submitRequest();

		this.implConn.cancelRequest.processReply(this.warnings);
	}

	/**
	 * Closes the single result set and every cached procedure result set, counting them by
	 * request.numResultSets, then resets the index to 0.
	 */
	public void closeResultSets()
		throws SQLException
	{

		if (this.resultSet != null)

			this.resultSet.close();

		if (this.resultSetArray != null)
		{

			for (int i = 0; i < this.request.numResultSets; i++)

				this.resultSetArray[i].close();

			this.resultSetArray = null;

			this.currentResultSetNumber = 0;

			return;
		}
	}

	/**
	 * Closes result sets (the procedure array only when no single result set is open), then
	 * settles the section: autocommit in a global transaction commits and frees it, type 1 and
	 * type 3 statements or no SQL mark it for close, and other statements free it. reset runs
	 * last.
	 */
	public void close()
		throws SQLException
	{

		if (this.resultSet != null)

			this.resultSet.close();
		else if (this.resultSetArray != null)
		{

			for (int i = 0; i < this.request.numResultSets; i++)

				this.resultSetArray[i].close();

			this.resultSetArray = null;

			this.currentResultSetNumber = 0;
		}

		if ((this.implConn.inAutoCommit) && (this.implConn.inGlobalTransaction))
		{

			this.implConn.commitTransaction();

			this.implConn.freeThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null);
		}
		else if (this.sql != null)
		{

			if ((this.sql.getType() == 3) || (this.sql.getType() == 1))
			{

				this.implConn.markThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null, SECTION_MARKED_FOR_CLOSE);

			}
			else
			{

				this.implConn.freeThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null);
			}

		}
		else
		{

			this.implConn.markThisSectionNumber(this.sectionNumber, this.subPackage, this.parameterSets != null, SECTION_MARKED_FOR_CLOSE);
		}

		reset();

		return;
	}

	/**
	 * Drops unread reply bytes and empties both streams so that a later request starts from a
	 * clean buffer; a UtilException is turned into an SQLException. The flags return to their
	 * constructor values, so the next execute prepares and chooses a section afresh.
	 */
	public void reset()
		throws SQLException
	{

		if (this.request != null)
		{

			this.request.discardReplyBytes();

			this.request = null;
		}

		this.resultType = 0;

		try
		{

			this.reader.empty();

			this.writer.empty();
		}
		catch (UtilException e)
		{

			throw this.exceptions.getException(e);
		}

		this.queryStmtReq.reset();

		this.executeStmtReq.reset();

		this.needsToBePrepared = true;

		this.needsNewColumnDescriptions = true;

		this.isInitialized = false;

		this.isStoredProc = false;

		this.isCursorSelect = false;

		this.procedureParamList = null;

		this.haveProcedureInfo = false;

		super.reset();
	}

	// Rebuilds the select list with CLOB columns cast to character types and re-issues the query.
	private void reFetchWithClobSubstitution()
		throws SQLException
	{

		try
		{

			StringBuffer selectBuffer = new StringBuffer("SELECT ");

			// For "SELECT *" the list is built from the described column names; columns ID and
			// NOTE, where NOTE is a CLOB, give "SELECT ID, CAST ( NOTE AS LONG VARCHAR )", or
			// "VARCHAR (NOTE)" on serverOS 8.
			if (((String) this.sql.getSelectColumnSpecification(0).elementAt(0)).equalsIgnoreCase("*"))
			{

				int count = this.request.columnDescriptions.count(0);

				for (int i = 1; i <= count; i++)
				{

					if (this.request.columnDescriptions.get(i).type == Types.CLOB)
					{

						if (this.comm.serverOS != 8)
						{

							String cast = "CAST ( " + this.request.columnDescriptions.get(i).name
									+ " AS LONG VARCHAR )";

							selectBuffer.append(cast);
						}
						else
						{

							String cast = "VARCHAR (" + this.request.columnDescriptions.get(i).name + ")";

							selectBuffer.append(cast);
						}
					}
					else
					{

						selectBuffer.append(this.request.columnDescriptions.get(i).name);
					}

					if (i != count)
						selectBuffer.append(", ");
				}

				StringBuffer formattedBuffer = new StringBuffer(this.sql.getFormatted());

				// FROM may be set off by any white space, a line break or a tab as well as a space.
				for (int i = 0; i + 6 <= formattedBuffer.length(); i++)
				{

					if (formattedBuffer.substring(i, i + 6).matches("(?i)\\sfrom\\s"))
					{

						// The rest of the original text from that match onward is appended,
						// keeping its leading white space; if no match is found the new text has
						// no FROM part.
						selectBuffer.append(formattedBuffer.substring(i));
						break;
					}
				}

				// this.sql is replaced, so later calls such as describeColumns see the rebuilt
				// statement.
				this.sql = new BaseSQL(selectBuffer.toString(), 0, this.implConn.quotingChar, new DB2EscapeTranslator(),
						this.implConn.exceptions);
			}
			else
			{

				// Each explicit select item is rebuilt from its tokens, and item i is matched to
				// description i + 1, so one description per select item is assumed.
				int count = this.sql.getSelectColumnSpecificationCount();

				for (int i = 0; i < count; i++)
				{

					if (this.request.columnDescriptions.get(i + 1).type == Types.CLOB)
					{

						if (this.comm.serverOS != 8)
						{

							selectBuffer.append("CAST ( ");

							for (int k = 0; k < this.sql.getSelectColumnSpecification(i).size(); k++)
								selectBuffer.append(this.sql.getSelectColumnSpecification(i).elementAt(k));

							selectBuffer.append(" AS LONG VARCHAR )");
						}
						else
						{

							selectBuffer.append("VARCHAR (");

							for (int k = 0; k < this.sql.getSelectColumnSpecification(i).size(); k++)
								selectBuffer.append(this.sql.getSelectColumnSpecification(i).elementAt(k));

							selectBuffer.append(")");
						}
					}
					else
					{

						for (int k = 0; k < this.sql.getSelectColumnSpecification(i).size(); k++)
							selectBuffer.append(this.sql.getSelectColumnSpecification(i).elementAt(k));
					}

					if (i != count - 1)
						selectBuffer.append(", ");
				}

				StringBuffer formattedBuffer = new StringBuffer(this.sql.getFormatted());

				// FROM may be set off by any white space, a line break or a tab as well as a space.
				for (int i = 0; i + 6 <= formattedBuffer.length(); i++)
				{

					if (formattedBuffer.substring(i, i + 6).matches("(?i)\\sfrom\\s"))
					{

						selectBuffer.append(formattedBuffer.substring(i));
						break;
					}
				}

				this.sql = new BaseSQL(selectBuffer.toString(), 0, this.implConn.quotingChar, new DB2EscapeTranslator(),
						this.implConn.exceptions);
			}
		}
		catch (SQLException e)
		{

			throw e;
		}

		this.request.reExecutingWithClobSubstitution = true;

		String formatted = this.sql.getFormatted();

		if (!this.implConn.stripNewlines.equalsIgnoreCase("false"))

			formatted = stripNewLines(formatted);

		// Prepares without a describe and opens the query in the same submit; the descriptions
		// read earlier stay on the request.
		this.request.writePRPSQLSTT(formatted, false, false);

		((DRDAQueryStatementRequest) this.request).openQuery(this.warnings, false);

		this.request.submitRequest();

		this.request.reExecutingWithClobSubstitution = true;

		return;
	}

	/**
	 * Called after error -301: describes the parameters, converts values held as bytes to fit the
	 * described types, then executes again and reads the first reply itself, because execute does
	 * not read replies for non-query statements.
	 */
	private int reExecuteWithParamInfos()
		throws SQLException
	{

		this.request.clearExceptions();

		describeParameters(this.baseParams);

		for (int i = 0; i < this.baseParams.count(); i++)
		{

			BaseParameterInfo parameterInfo = this.baseParams.getParameterInfo(i);

			BaseParameter parameter = this.baseParams.get(i + 1, 1);

			try
			{

				// Conversions test the described type before sqlType is overwritten below; type 10
				// bytes are decoded to text by the single-byte transliterator unless the target is
				// a character type.
				if ((parameter.type == 10) && (parameter.data instanceof byte[]))
				{

					if ((parameterInfo.sqlType != Types.CHAR) && (parameterInfo.sqlType != Types.VARCHAR)
							&& (parameterInfo.sqlType != Types.LONGVARCHAR))
					{

						parameter.data = this.comm.SingleByteClientTransliterator.decode((byte[]) parameter.data, 0,
								((byte[]) parameter.data).length);
					}

				}

				// Type 8 bytes are converted with the parameter's scale unless the target is a
				// character or binary type.
				if ((parameter.type == 8) && (parameter.data instanceof byte[]))
				{

					if ((parameterInfo.sqlType != Types.CHAR) && (parameterInfo.sqlType != Types.VARCHAR)
							&& (parameterInfo.sqlType != Types.LONGVARCHAR)

							&& (parameterInfo.sqlType != Types.BINARY) && (parameterInfo.sqlType != Types.VARBINARY)
							&& (parameterInfo.sqlType != Types.LONGVARBINARY))
					{

						parameter.data = DRDAUtil.convertDRDADecimalToStringBuffer((byte[]) parameter.data,
								parameter.scale);
					}
				}

			}
			catch (UtilException e)
			{

				throw this.comm.exceptions.getException(e);
			}

			parameter.sqlType = parameterInfo.sqlType;

			parameter.scale = parameterInfo.scale;

			// A stream may already have been read by the failed execution, so it is rewound;
			// failure reports the 1-based parameter index.
			if (parameter.data instanceof InputStream)
			{

				try
				{

					((InputStream) parameter.data).reset();
				}
				catch (IOException e)
				{

					String[] args = new String[1];

					args[0] = String.valueOf(i + 1);

					throw this.exceptions.getException(DB2LocalMessages.STREAM_CANNOT_BE_RESET, args);
				}
			}
		}

		execute();

		this.request.processReply(this.warnings);

		return this.request.getResultType();
	}

	// Replaces line breaks with spaces, leaving string literals and the text of "--" comments untouched.
	// state 0: plain text, 1: after '-', 2: inside a "--" comment, 3: inside a quoted literal
	private String stripNewLines(String s)
		throws SQLException
	{

		// The buffer keeps the original length because each break is replaced by exactly one
		// space.
		int length = s.length();

		int state = 0;

		StringBuffer buffer = new StringBuffer(s);

		for (int i = 0; i < length; i++)
		{

			char c = buffer.charAt(i);

			switch (state)
			{
			// In plain text "\r\n" becomes two spaces, so "x\r\ny" gives "x  y".
			case 0:

				if (c == '\r')
				{

					buffer.setCharAt(i, ' ');

					state = 0;
				}
				else if (c == '\n')
				{

					buffer.setCharAt(i, ' ');

					state = 0;
				}
				else if (c == '-')

					state = 1;
				else if (c == '\'')

					state = 3;
				else
				{

					state = 0;
				}
				break;
			// A lone '-' followed by a break still has the break replaced.
			case 1:

				if (c == '-')

					state = 2;
				else if (c == '\r')
				{

					buffer.setCharAt(i, ' ');

					state = 0;
				}
				else if (c == '\n')
				{

					buffer.setCharAt(i, ' ');

					state = 0;
				}
				else
				{

					state = 0;
				}
				break;
			// The break that ends a "--" comment is kept, because a space there would join the
			// following SQL to the comment; for "-- c\r\nSELECT" the \r is kept and the \n then
			// becomes a space.
			case 2:

				if ((c == '\n') || (c == '\r'))

					state = 0;
				else
				{

					state = 2;
				}
				break;
			// A doubled quote leaves and re-enters this state, so breaks inside 'it''s' text stay
			// untouched.
			case 3:

				if (c == '\'')

					state = 0;
				else
				{

					state = 3;
				}
				break;
			}
		}

		// "SELECT 'a\nb'\nFROM T" comes back as "SELECT 'a\nb' FROM T".
		return buffer.toString();
	}
}
