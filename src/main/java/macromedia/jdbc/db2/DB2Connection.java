/*
 * Supplies the DB2-specific pieces that BaseConnection asks for: the descriptions and defaults of
 * DB2 connection properties, the DB2ImplConnection that does the work, a DB2ImplDatabaseMetaData
 * built from that connection, and a DB2EscapeTranslator. The metadata object wraps whatever
 * implCon holds when it is first requested, so createImplConnection has to run before
 * createImplDatabaseMetaData for the metadata to be tied to a live connection.
 */
package macromedia.jdbc.db2;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseConnectionProperties;
import macromedia.jdbc.base.BaseDriverPropertyInfos;
import macromedia.jdbc.base.BaseEscapeTranslator;
import macromedia.jdbc.base.BaseImplConnection;
import macromedia.jdbc.base.BaseImplDatabaseMetaData;
import macromedia.jdbc.db2.drda.DRDAConstants;

/**
 * DB2 specific implementation of BaseConnection class
 */

public class DB2Connection extends BaseConnection{

	private static String footprint = "$Revision:   3.5.1.1  $";
	/**
	 * Set by createImplConnection; each call to it replaces the previous value, and the metadata
	 * object keeps the one that was current when it was first built.
	 */
	public DB2ImplConnection implCon;
	/**
	 * Built on the first createImplDatabaseMetaData call and then reused, so it is not rebuilt
	 * even if implCon is later replaced.
	 */
	DB2ImplDatabaseMetaData databaseMetaData = null;
	
	/**
	 * Initializes the class.
	 */
	public DB2Connection(){
	}

	/**
	 * Adds the DB2 specific connection property descriptions.
	 */
	protected void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfos) {
		//DB2 specific connection properies will be added in this section.  For DB2
		//they include packageName and collection ID
		driverPropertyInfos.put("collectionId", "Collection ID", DRDAConstants.DEFAULT_COLLECTION_ID_PROP,null, true );
		driverPropertyInfos.put("databaseName","Database name, Used for connections to UDB", null, null, false);
		driverPropertyInfos.put("locationName","Location Name, Used for connections to OS/390, zOS, and AS/400", null, null, false);
		driverPropertyInfos.put("packageName", "Package Name",DRDAConstants.DEFAULT_PACKAGE_NAME, null, true);
		driverPropertyInfos.put("password", "Login Password", "",null, true);
		driverPropertyInfos.put("user", "User name", "",null, true);
		// Same key the URL parser stores when a URL gives a numeric port after the server name, as
		// in "//host:50000", so a port in the URL fills this entry and the default is for when
		// none is given.
		driverPropertyInfos.put("portNumber", "Port number", "50000",null, false); 
		driverPropertyInfos.put("addtoCreateTable", "Specifies the String to append to each CREATE statement.", 
								null,null,false);
		driverPropertyInfos.put("forceFixRow", "forces the driver to fetch rows using the Fix Row Protocol.", 
								DRDAConstants.DEFAULT_NEGATIVE_PROP,null,false);
		
		driverPropertyInfos.put("withholdcursors","With Hold Cursors", DRDAConstants.DEFAULT_NEGATIVE_PROP,null,false);
		driverPropertyInfos.put("stripNewlines","Strips newline characters from SQL statements before prepare.",
												DRDAConstants.DEFAULT_AFFIRMATIVE_PROP,null,false);
		
		driverPropertyInfos.put("alternateID","Alternate Schema for qualifying database objects.",null,null,false);
		driverPropertyInfos.put("catalogIncludesSynonyms","Includes Synonyms in catalog functions",
					DRDAConstants.DEFAULT_NEGATIVE_PROP,null,false);
		
		driverPropertyInfos.put("createDefaultPackage","Creates DB2 JDBC Default Package.",DRDAConstants.DEFAULT_NEGATIVE_PROP,
								null,false);
		driverPropertyInfos.put("dropDefaultPackage","Drops DB2 JDBC specified PackageName.",DRDAConstants.DEFAULT_NEGATIVE_PROP,
								null,false);
		driverPropertyInfos.put("dynamicSections","Specifies the number of statements\tthat the the DB2 driver package can\tprepare for a single user.",null,null,false);
		
		driverPropertyInfos.put("grantee","The userId to GRANT execute privileges to",
					DRDAConstants.DEFAULT_GRANTEE_PROP,null,false);
		driverPropertyInfos.put("grantExecute","Performs GRANT execute privileges to the specified grantee",DRDAConstants.DEFAULT_AFFIRMATIVE_PROP,null,false);
		driverPropertyInfos.put("isolationLevel","String specifies the isolation level used when SQL statements in the package are executed.",DRDAConstants.DEFAULT_ISOLATION_LEVEL_PROP,null,false);

		driverPropertyInfos.put("packageOwner","Owner of the package.",null,null,false);
		
		driverPropertyInfos.put("defaultQualifier",
			"String specifies the AuthId used to complete any unqualified (one-part) table names in the SQL executed through this package. When not set, it defaults to the current SQLID.",
							null,null,false);
		
		driverPropertyInfos.put("replacePackage","Replace Existing Package",DRDAConstants.DEFAULT_NEGATIVE_PROP,null,false);
		driverPropertyInfos.put("versionName","Package Version",DRDAConstants.DEFAULT_VERNAME_PROP,null,false);
		
	}

	/**
	 * Creates an instance of DB2ImplConnection class, specific to DB2 driver.
	 * @param connectProperties properties necessary to create this object.
	 */
	
	protected BaseImplConnection createImplConnection(BaseConnectionProperties connectProperties)  {
		// Passes this connection to the new implementation object, so each connection gets its own
		// DB2ImplConnection; calling this again discards the earlier one from implCon.
		implCon = new DB2ImplConnection(this);

		return implCon;
	}



	/**
	 * Gets the implementation class of DatabaseMetaData specific to this connection.
	 */
	public BaseImplDatabaseMetaData createImplDatabaseMetaData(
		BaseConnectionProperties connectProperties)
		throws SQLException {

		// The connectProperties argument is not used; the metadata depends only on implCon at the
		// time of the first call.
		if (null == databaseMetaData)
			databaseMetaData = new DB2ImplDatabaseMetaData(implCon);
		
		return databaseMetaData;
	}
	
	/**
	 * Creates the DB2 escape translator.
	 */
	public BaseEscapeTranslator createEscapeTranslator() throws SQLException{
		// Unlike the metadata, a fresh translator is made on every call, so no translator state is
		// shared between callers.
		return new DB2EscapeTranslator();
	}

}
