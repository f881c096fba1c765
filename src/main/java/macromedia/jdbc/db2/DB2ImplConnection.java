package macromedia.jdbc.db2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.Format;
import java.text.MessageFormat;

import macromedia.jdbc.base.BaseColumn;
import macromedia.jdbc.base.BaseImplConnection;
import macromedia.jdbc.base.BaseImplResultSet;
import macromedia.jdbc.base.BaseImplStatement;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.base.BaseSQL;
import macromedia.jdbc.db2.drda.DRDABindRequest;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import macromedia.jdbc.db2.drda.DRDACancelRequest;
import macromedia.jdbc.db2.drda.DRDACommunication;
import macromedia.jdbc.db2.drda.DRDAExecuteStatementRequest;
import macromedia.jdbc.db2.drda.DRDALoginRequest;
import macromedia.jdbc.db2.drda.DRDAPkgNamCsn;
import macromedia.jdbc.db2.drda.DRDATransactionRequest;
import macromedia.util.UtilException;

/**
 * Implementation-level DB2 connection. It speaks DRDA over one DRDACommunication and keeps a
 * three-package scheme (packageName plus suffix A, B or C). It also tracks, on the client, which
 * statement sections of those packages are in use.
 */
public class DB2ImplConnection extends BaseImplConnection
{
  private static String footprint = "$Revision:   3.25.1.3  $";
  // Communication used by connection
  public DRDAByteOrderedDataWriter dataWriter;
  public DRDAByteOrderedDataReader dataReader;
  public DRDACommunication comm;

  private boolean isUDBCompatible;	//indicates whether databaseName (UDB compatible mode) was used
  public DB2Connection db2Connection; // reference to DB2Connection

  public boolean inGlobalTransaction;
  public boolean isXAImplConn;

  // Used to cancel requests on a separate connection.
  DRDACancelRequest cancelRequest;
  public byte[] cancelToken;


  public String databaseName;
  public String addToCreateTable;
  public String collectionId;
  public String packageName;
  public String dynSectionsString;
  public String isolationLevel;
  public int transactionIsolationLevel;
  public String grantee;
  public String grantExecute;
  public String replacePackage;
  public String versionName;
  public String packageOwner;
  public String defaultQualifier;
  public String user;
  public String password;
  public String host;
  public String port;
  public String holdCursor;
  public String stripNewlines;	//to store the stripNewlines preference
  public String alternateID;
  public boolean withHoldCursors;
  public boolean catalogIncludesSynonyms; //to store the catalogIncludesSynonyms preference
  public int numberOfSections;
  /**
   * Suffixes appended to packageName. A holds plain cursors, B holds WITH HOLD cursors and C holds
   * the two CALL statements. open drops C from the set when comm.enableRealStoredProcPrepare is
   * on.
   */
  public String[] packageSet = {"A", "B", "C"};
  /**
   * Section state per entry: -1 free, 1 in use, 2 released at the next commit or rollback, 3 must
   * be prepared again. Entry i describes section number i+1.
   */
  protected int[] section_A;
  protected int[] section_B;
  protected int[] section_C;
  public boolean inAutoCommit;
  protected DRDATransactionRequest transactionRequest;



  public DB2ImplConnection(DB2Connection db2Conn)
  {
    quotingChar = '\'';  //In DB2 single quote is the quoting character.
    db2Connection = db2Conn;
  }

  public void open() throws SQLException
  {
     this.inAutoCommit = true;
     this.inGlobalTransaction = true;
     this.isXAImplConn = isXAConnection;
     this.collectionId = connectProps.get ("collectionId").toUpperCase();
     this.packageName = connectProps.get ("packageName").toUpperCase();
     this.databaseName = connectProps.get("databaseName");
     this.addToCreateTable = connectProps.get("addtoCreateTable");
     this.dynSectionsString = connectProps.get("dynamicSections");
     this.isolationLevel = connectProps.get("isolationLevel");
     this.grantee = connectProps.get("grantee");
     this.grantExecute = connectProps.get("grantExecute");
     this.replacePackage = connectProps.get("replacePackage");
     this.versionName = connectProps.get("versionName");
     this.packageOwner = connectProps.get("packageOwner");
     this.defaultQualifier = connectProps.get("defaultQualifier");
     this.user = connectProps.get("user");
     this.password = connectProps.get("password");
     this.host = connectProps.get("serverName");
     this.port = connectProps.get("portNumber");
     this.holdCursor = connectProps.get("withholdcursors");
     this.stripNewlines = connectProps.get("stripNewlines");
     this.alternateID = connectProps.get("alternateID");
	 //initializing number of sections used
     this.numberOfSections = 0;
     // Boolean parsing yields true only for "true" in any case. A null or any other value gives
     // false.
     this.withHoldCursors = (new Boolean(holdCursor)).booleanValue();
     this.catalogIncludesSynonyms = ((new Boolean(connectProps.get("catalogIncludesSynonyms"))).booleanValue());
     if (addToCreateTable != null)
        addToCreateTable = addToCreateTable.toUpperCase();
     // User and password are checked before any network traffic, so a missing credential fails
     // without opening a socket.
     if (user.length() == 0)
        throw exceptions.getException (DB2LocalMessages.INVALID_USERID);
     if (password.length() == 0)
        throw exceptions.getException (DB2LocalMessages.INVALID_PASSWORD);
// databaseName selects the UDB compatible mode, otherwise locationName is used.
// If neither is specified then raise an error.
     if (databaseName != null)
     {
        databaseName = databaseName.toUpperCase();
        isUDBCompatible = true;
     }
     else
     {
        databaseName = connectProps.get("locationName");
        if (databaseName == null)
           throw exceptions.getException (DB2LocalMessages.INVALID_DBNAME);
        else
        {
           databaseName = databaseName.toUpperCase();
           isUDBCompatible = false;
        }
     }
     if (this.packageName == null)
        throw exceptions.getException (DB2LocalMessages.INVALID_PACKAGENAME);
     this.comm = new DRDACommunication (this, host, port, exceptions);
     this.comm.setClientSideTransliteration();
     dataWriter = new DRDAByteOrderedDataWriter (this.comm, this.comm.defaultCCSIDTransliterator);
     // Both the writer and the reader are switched to big-endian order before the first request is
     // written.
     dataWriter.setToBigEndian();
     dataReader = new DRDAByteOrderedDataReader (this.comm.defaultCCSIDTransliterator, this.comm);
     dataReader.setToBigEndian ();
     transactionRequest = new DRDATransactionRequest (this, comm, dataReader, dataWriter);
     DRDALoginRequest loginRequest = new DRDALoginRequest (this, comm, dataReader, dataWriter);
     if (isXAConnection)
       loginRequest.useTXNMGR = true;
     loginRequest.submitRequest();
     loginRequest.processReply (warnings);
     // checkLicense and everything after it read comm.serverOS and comm.serverType. Those are only
     // meaningful after the login reply has been processed here.
     comm.setServerInfo();
	comm.fixSQLAMLevels();
// This function will determine if the version of the driver being used is licensed for the
// database at the other end of the connection.  The user will see an SQLException if they
// have connected to a version of the driver that is not licensed for the database being accessed.
     checkLicense();
     // Must run before dropPackage, createPackage and grantPackagePrivileges. createPackage and
     // the section arrays follow packageSet.
     if (comm.enableRealStoredProcPrepare)
       packageSet = new String[] {"A", "B"};
     // The drop sizes the arrays to 4 sections before dropPackage, which borrows a statement.
     if (!connectProps.get("dropDefaultPackage").equalsIgnoreCase ("false"))
     {
       this.numberOfSections = 4;
       initializePackageSections (numberOfSections);
       dropPackage();
     }
     if (!connectProps.get("createDefaultPackage").equalsIgnoreCase ("false"))
     {
         // For server type 9 the package is bound inside a second login made with workAroundv8Bug
         // set. A third login without the flag then restores the normal session, and server info
         // is refreshed after each login.
         if (comm.serverType == 9)
         {
           loginRequest.workAroundv8Bug = true;
           loginRequest.submitRequest();
           loginRequest.processReply (warnings);
           comm.setServerInfo();
		comm.fixSQLAMLevels();
           createPackage();
           loginRequest.workAroundv8Bug = false;
           loginRequest.submitRequest();
           loginRequest.processReply (warnings);
           comm.setServerInfo();
		comm.fixSQLAMLevels();
         }
         else
           createPackage();

         // Runs only when packages were just created. An option value of exactly "false" (any
         // case) skips the grant.
         if (!this.grantExecute.equalsIgnoreCase ("false"))
           grantPackagePrivileges();
     }

    // createPackage sets dynSectionsString to "100" when it was null. So after a package creation
    // this branch is never taken, and the catalog is not queried.
    if (dynSectionsString == null)
    {
       this.numberOfSections = 2;
       initializePackageSections (numberOfSections);
       this.checkPackageInfo();
    }
    else
    {
      this.numberOfSections = Integer.parseInt (dynSectionsString);
      initializePackageSections (numberOfSections);
      // setTransactionIsolation accepts only READ_COMMITTED, and NONE on server type 8. RS, RR and
      // UR therefore end in an exception here. A value matching none of the five codes leaves the
      // level unchanged.
      if (isolationLevel.equalsIgnoreCase("RS"))
         setTransactionIsolation (Connection.TRANSACTION_SERIALIZABLE);
      else if (isolationLevel.equalsIgnoreCase("RR"))
         setTransactionIsolation (Connection.TRANSACTION_REPEATABLE_READ);
      else if (isolationLevel.equalsIgnoreCase("UR"))
         setTransactionIsolation (Connection.TRANSACTION_READ_UNCOMMITTED);
      else if (isolationLevel.equalsIgnoreCase("CS"))
         setTransactionIsolation (Connection.TRANSACTION_READ_COMMITTED);
      else if (isolationLevel.equalsIgnoreCase("NO"))
         setTransactionIsolation (Connection.TRANSACTION_NONE);
    }
    // Server type 3 sets CURRENT SQLID; every other server sets CURRENT SCHEMA. Single quotes are
    // doubled: alternateID o'neil becomes 'O''NEIL'.
    if (alternateID != null)
    {
       // Set the current working schema
      if (comm.serverOS == 3)
      {
         String sqlString = "SET CURRENT SQLID = '" + alternateID.toUpperCase().replace("'", "''") + "'";

         DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         tempStatement.setup (this, warnings);
         tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         tempStatement.execute();
      // It is required that we consume to the end of output doing it this way
         tempStatement.getNextResultType();
         tempStatement.close();
      }
      else
      {
         String sqlString = "SET CURRENT SCHEMA = '" + alternateID.toUpperCase().replace("'", "''") + "'";
         DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         tempStatement.setup (this,warnings);
         tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         tempStatement.execute();
     // It is required that we consume to the end of output doing it this way
         tempStatement.getNextResultType();
         tempStatement.close();
      }
   }

  }

  // Queries the server catalog for the default package to determine how many
  // sections to allocate and, for server type 8, which isolation level to use.
   protected void checkPackageInfo() throws SQLException
   {
     if (this.comm.serverOS == 8)
     {
       // Looks up package A only. With packageName PKG the row searched is PKGA. If no row comes
       // back, iso stays "" and the isolation level is left unchanged.
       String sqlString = "select ISOLATION from QSYS2.SYSPACKAGE where PACKAGE_NAME = '" +
                              this.packageName.replace("'", "''")+"A'";
       DB2ImplStatement imp = (DB2ImplStatement)this.createImplStatement (1000, 1003);
       imp.setup (this, warnings);
       imp.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
       imp.execute();
       imp.getNextResultType();

       BaseImplResultSet imprs = imp.getNextResultSet();
       imprs.setImplStatement(imp);
       imprs.setWarnings (warnings);
       String iso = "";
       if (imprs.fetchAtPosition(0))
       {
         iso = imprs.getData(1, 1).getString(10, exceptions);

       }
       // close the result set and the statement
       // We no longer need the resources used in this function.
       imprs.close();
       imp.close();
       // Server type 8 always gets 200 sections, matching the fixed count createPackage binds
       // there.
       this.numberOfSections = 200;
       this.initializePackageSections (this.numberOfSections);
       if (iso.equalsIgnoreCase("RS"))
          this.setTransactionIsolation (Connection.TRANSACTION_SERIALIZABLE);
       else if (iso.equalsIgnoreCase("RR"))
          this.setTransactionIsolation (Connection.TRANSACTION_REPEATABLE_READ);
       else if (iso.equalsIgnoreCase("UR"))
          this.setTransactionIsolation (Connection.TRANSACTION_READ_UNCOMMITTED);
       else if (iso.equalsIgnoreCase("CS"))
          this.setTransactionIsolation (Connection.TRANSACTION_READ_COMMITTED);
       else if (iso.equalsIgnoreCase("NO"))
          this.setTransactionIsolation (Connection.TRANSACTION_NONE);
     }
     else if (comm.serverOS == 3)
     {
         // The statement count of package A is read from the catalog. The section count is set to
         // one less than that count.
         String sqlString = "SELECT COUNT(*) FROM SYSIBM.SYSPACKSTMT WHERE NAME ='"+
                    this.packageName.replace("'", "''") + "A' and COLLID = '" + this.collectionId.trim().replace("'", "''")+"' AND LOCATION = ''";
        DB2ImplStatement imp = (DB2ImplStatement)this.createImplStatement (1000, 1003);
        imp.setup (this, warnings);
        imp.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
        imp.execute();
        imp.getNextResultType();
        BaseImplResultSet imprs = imp.getNextResultSet();
        imprs.setImplStatement(imp);
      imprs.setWarnings (warnings);
        int iso = 0;
        if (imprs.fetchAtPosition (0))
        {
          iso = imprs.getData(1, 4).getInteger (exceptions);
        }
        imprs.close();
        imp.close();
        this.numberOfSections = iso - 1;
        // only READ_COMMITTED is used for this server type
        this.setTransactionIsolation (Connection.TRANSACTION_READ_COMMITTED);
        this.initializePackageSections (this.numberOfSections);
    }
     else
     {
         // TOTALSECT of package A becomes the section count. If no row comes back the count is 0,
         // and initializePackageSections then sizes the arrays to 100.
         String sqlString = "SELECT TOTALSECT FROM SYSIBM.SYSPLAN WHERE NAME = '"+this.packageName.replace("'", "''")+"A'";
         // We need a new implStatement object and a new result set object
        DB2ImplStatement imp = (DB2ImplStatement)this.createImplStatement (1000, 1003);
        imp.setup (this, warnings);
        imp.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
        imp.execute();
        imp.getNextResultType();
        BaseImplResultSet imprs = imp.getNextResultSet();
        imprs.setImplStatement(imp);
      imprs.setWarnings (warnings);
        int iso = 0;
        if (imprs.fetchAtPosition (0))
        {
          iso = imprs.getData(1, 4).getInteger (exceptions);
        }
      // close the result set and the statement
      // We no longer need the resources used in this function.
        imprs.close();
        imp.close();
        this.numberOfSections = iso;
        this.setTransactionIsolation (Connection.TRANSACTION_READ_COMMITTED);
        this.initializePackageSections (this.numberOfSections);
      }
    }

    // This function sets up an object to send a cancel request
    // to the database.  This object is created against a
    // new connection to the system so that we avoid interleavings
    // associated with doing this on the connection that is trying to
    // cancel an ongoing request.  This object must be completely
    // initialized before any cancel requests are done.
    public void setUpCancelRequest () throws SQLException
    {
      // Opens a second DRDACommunication to the same host and port. The cancel request therefore
      // never shares buffers with the connection whose request it cancels.
      DRDACommunication newComm = new
                        DRDACommunication(this, host, port, exceptions);

      newComm.setClientSideTransliteration();

       DRDAByteOrderedDataWriter outBuff =
       new DRDAByteOrderedDataWriter(newComm,
                                     newComm.defaultCCSIDTransliterator);

     outBuff.setToBigEndian();

     // Now create the reader (buffer) that will receive
     // the data from the "other" communication
     // object.  The CCSID is simply the default one.
     DRDAByteOrderedDataReader inBuff =
       new DRDAByteOrderedDataReader(newComm.defaultCCSIDTransliterator,
                                     newComm);
     inBuff.setToBigEndian();

     // Now create the DRDACancelRequest object
     cancelRequest =
     new DRDACancelRequest(this, newComm, inBuff, outBuff);
    }


    /**
      This method binds the default packages on the server.
    **/
    protected void createPackage () throws SQLException
    {
      try
      {
        int sectionCount;
        Object index[] = new Object[1];
        index[0] = new Integer (1);
          Format tempFMT = new MessageFormat("DECLARE C0{0} CURSOR FOR S0{0}");
        Format tempFMTHold = new MessageFormat("DECLARE C0{0} CURSOR WITH HOLD FOR S0{0}");
        String sqlCall = "CALL :H";
        String sqlCallUsing = "CALL :H USING DESCRIPTOR :H";
        boolean newPkg = (Boolean.valueOf(this.replacePackage)).booleanValue();

        // Server type 8 always binds 200 sections. Elsewhere the dynamicSections option is used,
        // defaulting to 100. Integer.parseInt throws NumberFormatException, not SQLException, on a
        // non-numeric value.
        if (comm.serverOS == 8)
          sectionCount = 200;  // The fixed number of statements supported is 200
        else
         {
          if (this.dynSectionsString == null)
            this.dynSectionsString = "100";
          sectionCount = Integer.parseInt (this.dynSectionsString);
        }

        numberOfSections = sectionCount;
        // Servers other than types 3 and 8 are always bound with replacement, whatever
        // replacePackage says.
        if (comm.serverOS != 3  && comm.serverOS != 8)
          newPkg = true;
          DRDABindRequest bindRequest = new DRDABindRequest (this, comm, dataReader, dataWriter, this.databaseName,
               collectionId, isolationLevel, defaultQualifier,
               packageOwner, versionName, newPkg);
         // Each package is one BGNBND/BNDSQLSTT/ENDBND exchange, followed by the same request
         // commitTransaction sends outside XA. Each package is therefore committed before the next
         // is bound.
         for (int i=0; i < packageSet.length; ++i)
         {
            bindRequest.setPackageName (packageName+packageSet[i]);
            bindRequest.writeBGNBND();
            bindRequest.submitRequest();
            bindRequest.processReply (warnings);

            if (packageSet[i] == "A")
            {
                   // Section j holds cursor C0j over statement S0j. For j = 7 the text is "DECLARE
                   // C07 CURSOR FOR S07", and for j = 12 it is "DECLARE C012 CURSOR FOR S012".
                   for (int j=1; j <= sectionCount;)
                   {
                    index [0] = new Integer (j);
                       bindRequest.writeBNDSQLSTT (tempFMT.format(index), j, null);
                       bindRequest.submitRequest();
                       // The counter is advanced between submit and reply. The reply processing
                       // does not read j.
                       ++j;
                       bindRequest.processReply (warnings);
                   }
            }
              else if (packageSet[i] == "B")
              {
                 for (int j=1; j <= sectionCount;)
                 {
                    index [0] = new Integer (j);
                    bindRequest.writeBNDSQLSTT (tempFMTHold.format(index), j, null);
                    bindRequest.submitRequest();
                    ++j;
                    bindRequest.processReply (warnings);
                 }
            }
              else if (packageSet[i] == "C")
               {
                // Package C binds exactly two statements, as sections 1 and 2. These match the
                // two-entry section_C array and the numbers getAvailableSectionNumber hands out
                // for stored procedure calls.
                BaseParameters bp = new BaseParameters(1, exceptions);
                bp.set(1, 1, new BaseParameter(Types.CHAR, 10, "spName"));
                bindRequest.writeBNDSQLSTT (sqlCall, 1, bp);
                bindRequest.submitRequest();
                bindRequest.processReply (warnings);
                // Now write the USING SQLDA statement.
                BaseParameters bpss = new BaseParameters(2, exceptions);
                bpss.set(1, 1, new BaseParameter(Types.CHAR, 10, "spName"));
                bpss.set(2, 1, new BaseParameter(Types.OTHER, 10, "spSqlDa"));
                bindRequest.writeBNDSQLSTT (sqlCallUsing, 2, bpss);
                bindRequest.submitRequest();
                bindRequest.processReply (warnings);
            }
            // ENDBND is sent with the A/B section count for every package, package C included.
            bindRequest.writeENDBND(sectionCount);
            bindRequest.submitRequest();
            bindRequest.processReply (warnings);
            this.transactionRequest.submitRequest (1);
            this.transactionRequest.processReply (warnings);
         }
         // Section count and arrays now follow sectionCount, not any value open set earlier.
         this.initializePackageSections (sectionCount);
       }
       catch (UtilException excp)
       {
         throw exceptions.getException (excp);
       }
    }

    /**
      * Drops the default packages of the packageName.
      * An SQLException is thrown when there is a problem dropping a package.
      */
    protected void dropPackage () throws SQLException
    {
       // Drops in the order C, B, A with one statement. The first failing DROP stops the loop, and
       // the finally block still closes the statement.
       String[] pkgCollection = {"C", "B", "A"};
       DB2ImplStatement statement =
          (DB2ImplStatement)this.createImplStatement(1000, 1003);
       try
       {
          statement.setup (this, warnings);
          String pkgName = this.collectionId + "." + this.packageName;
          for (int i=0; i < pkgCollection.length; ++i)
          {
             String tempPkg = "DROP PACKAGE " + pkgName + pkgCollection[i];
             statement.setSQL(new BaseSQL(tempPkg, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
             statement.execute();
             // The reply is read here, so an error ends the loop.
             statement.getNextResultType();
          }
       }
       finally
       {
         statement.close();
       }
    }

    /**
      This method grants the execute privileges on each package of the packageName
      to the grantee.
    **/
    protected void grantPackagePrivileges () throws SQLException
    {
      String[] pkgCollection;
      // Kept in step with packageSet: package C exists only when real stored procedure prepare is
      // off.
      if (comm.enableRealStoredProcPrepare)
          pkgCollection = new String [] {"B", "A"};
      else
           pkgCollection = new String[] {"C", "B", "A"};

       // The GRANT statements run as EXECUTE IMMEDIATE in a borrowed free section of package A.
       // That section is released only after all grants have been sent.
       int availableSection = this.getAvailableSectionNumber (false, false);

       DRDAPkgNamCsn pkgNamCsn = new DRDAPkgNamCsn(this.databaseName, this.collectionId,
                                                     this.packageName + "A", availableSection, null);

       DRDAExecuteStatementRequest statementRequest =
                                   new DRDAExecuteStatementRequest (this,comm, dataReader, dataWriter, null, pkgNamCsn);

         for (int i=0; i < pkgCollection.length; ++i)
          {
             String commandString = this.packageName + pkgCollection[i];
             statementRequest.writeEXCSQLIMM ("GRANT EXECUTE ON PACKAGE " +
                                                                        this.collectionId + "." + commandString + " TO " + this.grantee.toUpperCase());
             statementRequest.submitRequest();
             statementRequest.processMode = 2;
             statementRequest.processReply (warnings);
          }
        freeThisSectionNumber (availableSection, "A", false);
    }


  // The numberOfSections determines the max number of sections
  // possible. Use it to make the three profiles and stick it into
  // a known location for later retrieval.
  protected void initializePackageSections (int numSections)
  {
      Object pkgs[] = new Object[3];
      // A count of 0 or below falls back to 100 entries. numberOfSections itself is not changed,
      // and searchForFreeSection bounds its loop by numberOfSections, not by the array length.
      if (numSections <= 0)
         numSections = 100; // default value
      section_A = new int [numSections];
      section_B = new int [numSections];
      // Every entry starts at -1 (free).
      section_C = new int [2];  // only two stored proc/function calls are supported per statement/connection.
      pkgs[0] = section_A;
      pkgs[1] = section_B;
      pkgs[2] = section_C;
      for (int i=0; i < pkgs.length; ++i)
      {
           int[] tempSection = (int[])pkgs[i];
         for (int j=0; j < tempSection.length; ++j)
            tempSection[j] = DB2ImplStatement.SECTION_FREE;
      }
  }


  // All package section numbers start at 1 because of a protocol
  // convention in DRDA, so, decrement by this one number before setting
  // or querying the section arrays
  public int getAvailableSectionNumber (boolean spPackageIndicator, boolean secondSPCall)
                                                                                                  throws SQLException
  {
     // Only two outstanding stored proc calls are supported/
     int sectionNumber = 0;
     // Stored procedure calls always get section 1 (first call) or 2 (second call), marked in use
     // without checking whether it is already taken.
     if (spPackageIndicator) // Need a section number for C profile
     {
        if (secondSPCall)
        {
           sectionNumber = 2;
           section_C[1] = DB2ImplStatement.SECTION_IN_USE;
         }
         else
         {
           sectionNumber = 1;
           section_C[0] = DB2ImplStatement.SECTION_IN_USE;
         }
      }
      else
      {
         // withholdcursors picks package B, whose sections were bound as WITH HOLD cursors.
         // Otherwise package A is used.
         if (Boolean.valueOf (this.holdCursor).booleanValue())
            sectionNumber = searchForFreeSection (section_B);
         else
            sectionNumber = searchForFreeSection (section_A);
      }
      return (sectionNumber);
   }


   // This method searches for a value of -1 indicating that a section can
   // be used.  Since all section numbers start at 1, the array index of the
   // free section is one less than the returned section number.
   // The found entry is set to 1 to mark it as in use.
   // If no section numbers are found free, we throw an exception
   // indicating that the number of concurrent cursors exceeds the
   // available limits.

   private int searchForFreeSection (int packageProfile[]) throws SQLException
   {
      int count = -1;
      // Example: with numberOfSections 3 and profile {1, -1, -1}, index 1 is set to 1 and section
      // 2 is returned. When all entries are in use, or numberOfSections is 0, error 7070 is
      // raised.
      for (int i=0; i < this.numberOfSections; i++)
      {
         if (packageProfile[i] == DB2ImplStatement.SECTION_FREE)
         {
            packageProfile[i] = DB2ImplStatement.SECTION_IN_USE;
            count = i+1;
            break;
         }
      }
      if (this.numberOfSections == 0 || count == -1)
        throw comm.exceptions.getException (DB2LocalMessages.NO_MORE_STATEMENTS);
      else
        return (count);
   }

  // Once a commit or rollback has occured, all remaining open cursors will be
  // closed. So, update the state of the sections.
  protected void updatePackageSections ()
  {
     // Take all sections with a state of 2 and move to -1.
     for (int i=0; i < section_A.length; ++i)
     {
        // State 2 sections are released. On server types 8 and 3, sections still in use (1) become
        // 3 so they are prepared again before reuse. On other servers they stay 1.
        if (section_A[i] == DB2ImplStatement.SECTION_MARKED_FOR_CLOSE)
           section_A[i] = DB2ImplStatement.SECTION_FREE;
        else if (section_A[i] == DB2ImplStatement.SECTION_IN_USE && (comm.serverOS == 8 || comm.serverOS == 3))
           section_A[i] = DB2ImplStatement.SECTION_MARKED_FOR_PREPARE;
     }
     for (int i=0; i < section_B.length; ++i)
     {
        if (section_B[i] == DB2ImplStatement.SECTION_MARKED_FOR_CLOSE)
           section_B[i] = DB2ImplStatement.SECTION_FREE;
        else if (section_B[i] == DB2ImplStatement.SECTION_IN_USE && (comm.serverOS == 8 || comm.serverOS == 3))
           section_B[i] = DB2ImplStatement.SECTION_MARKED_FOR_PREPARE;
     }
     for (int i=0; i < section_C.length; ++i)
     {
        if (section_C[i] == DB2ImplStatement.SECTION_MARKED_FOR_CLOSE)
           section_C[i] = DB2ImplStatement.SECTION_FREE;
        else if (section_C[i] == DB2ImplStatement.SECTION_IN_USE && (comm.serverOS == 8 || comm.serverOS == 3))
           section_C[i] = DB2ImplStatement.SECTION_MARKED_FOR_PREPARE;
     }
   }

   /**
    * Returns true only for state 3. Section 0 is never a real section and always yields false.
    */
   protected boolean isSectionMarkedForPrepare (int section, String sectionMarker)
   {
      boolean prepare = false;
      if (section == 0)
         return (false);
      // sectionMarker is compared with ==, so it must be the literal "A", "B" or "C" as used in
      // this class.
      if (sectionMarker == "A")
      {
         if (this.section_A[section-1] == DB2ImplStatement.SECTION_MARKED_FOR_PREPARE)
            prepare = true;
      }
      else if (sectionMarker == "B")
      {
         if (this.section_B[section-1] == DB2ImplStatement.SECTION_MARKED_FOR_PREPARE)
           prepare = true;
      }
      else if (sectionMarker == "C" && this.section_C[section-1] == DB2ImplStatement.SECTION_MARKED_FOR_PREPARE)
      {
           prepare = true;
      }
      return (prepare);
   }


   public void freeThisSectionNumber (int sectionNumber, String sectionMarker, boolean secondSPCall) throws SQLException
   {
      // Section 0 means no section was assigned; freeing it is a no-op. For package C the
      // sectionNumber is ignored and secondSPCall chooses the entry.
      if (sectionNumber == 0)
         return;
      if (sectionMarker == "A")
         section_A[sectionNumber-1] = DB2ImplStatement.SECTION_FREE;
      else if (sectionMarker == "B")
         section_B[sectionNumber-1] = DB2ImplStatement.SECTION_FREE;
      else if (sectionMarker == "C")
      {
         if (secondSPCall)
           this.section_C[1] = DB2ImplStatement.SECTION_FREE;
         else
           this.section_C[0] = DB2ImplStatement.SECTION_FREE;
      }
   }


   // Set the available section number to any value to indicate the state but
   // as Prepare or Pending to indicate where this section is at in its transition.
   // Just realize 0 can never be an available section number.
   public void markThisSectionNumber (int sectionNumber, String sectionMarker, boolean secondSPCall, int sectionValue) throws SQLException
   {
      if (sectionNumber == 0)
         return;
      if (sectionMarker == "A")
          section_A[sectionNumber-1] = sectionValue;
      else if (sectionMarker == "B")
         section_B[sectionNumber-1] = sectionValue;
      else if (sectionMarker == "C")
      {
         if (secondSPCall)
            this.section_C[1] = sectionValue;
         else
            this.section_C[0] = sectionValue;
      }
   }


/**
 * This method will determine if the version of the driver being used is licensed for the
 * database at the other end of the connection.  The user will see an SQLException if they
 * have connected to a version of the driver that is not licensed for the database being accessed.
 */
  protected void checkLicense()
                                   throws SQLException
  {
    try
    {
      // Loaded by name. When the class is absent, no license restriction applies and the
      // connection proceeds.
      Class licenseCheckClass = Class.forName("macromedia.jdbc.db2.DB2License");
      Object licenseCheck = licenseCheckClass.newInstance();
      if (licenseCheck != null)
      {
        int connectionType = ((DB2License)licenseCheck).getConnectionType();
        //The driver is licensed for UDB access but the server it connects to is of server type 8 or 3
        if (connectionType==DB2License.CONNECT_TO_UDB)
          if (comm.serverOS == 8 || comm.serverOS == 3)
            throw exceptions.getException (7042, null, "57015", -923);
        //The driver is licensed for MVS access but the server it connects to is of another server type
        if (connectionType==DB2License.CONNECT_TO_MVS)
          if (comm.serverOS != 8 && comm.serverOS != 3)
            throw exceptions.getException (7042, null, "57015", -923);
      }
    }
    catch(ClassNotFoundException expException)
    {
    }
    catch(InstantiationException expException)
    {
      throw exceptions.getException (expException);
    }
    catch(IllegalAccessException expException)
    {
      throw exceptions.getException (expException);
    }
  }

  protected void startManualTransactionMode() throws SQLException
  {
    inAutoCommit = false;
  }

  protected void stopManualTransactionMode() throws SQLException
  {
    // Any open transaction is committed before autocommit is switched back on.
    commitTransaction();     //throws SQLException
    inAutoCommit = true;
  }

  protected void commitTransaction () throws SQLException
  {
    // An XA connection outside a global transaction sends no commit at all. The section states are
    // still updated.
    if (isXAConnection && inGlobalTransaction)
    {
      transactionRequest.commitXA();
      transactionRequest.submitRequest ();
      transactionRequest.processReply (warnings);
    }
    else if (!isXAConnection)
    {
      transactionRequest.submitRequest (1);
      transactionRequest.processReply (warnings);
    }
      // After the commit or rollback, any open cursors will be closed and
      // this will always happen on the server.  Therefore, close them
      // on the client.
      updatePackageSections();
   }

   protected void rollbackTransaction() throws SQLException
   {
      // An XA connection outside a global transaction sends no rollback. The section states are
      // still updated.
      if (isXAConnection && inGlobalTransaction)
      {
         transactionRequest.rollBackXA();
         transactionRequest.submitRequest ();
         transactionRequest.processReply (warnings);
      }
      else if (!isXAConnection)
      {
         transactionRequest.submitRequest (2);
         transactionRequest.processReply (warnings);
      }
     // After the commit or rollback, any open cursors will be closed and
     // this will always happen on the server.  Therefore, close them
     // on the client.
     updatePackageSections();
   }


  protected BaseImplStatement createImplStatement(int iType, int iConcur) throws SQLException
  {
    // Holdability follows the withholdcursors option, matching the A/B choice in
    // getAvailableSectionNumber.
    DB2ImplStatement newStatement = new DB2ImplStatement(this, iType, iConcur, exceptions);
    newStatement.setCursorHoldability (Boolean.valueOf (holdCursor).booleanValue());
    newStatement.setAddToCreateTable(this.addToCreateTable);
 // Set the reader and writer for the statement.
    DRDAByteOrderedDataReader inBuff = new DRDAByteOrderedDataReader(
               comm.defaultCCSIDTransliterator, comm);
    inBuff.setToBigEndian();
    newStatement.setReader(inBuff);
    newStatement.setWriter (this.dataWriter);
    return newStatement;
   }

   protected int getTransactionIsolation () throws SQLException
   {
     return transactionIsolationLevel;
   }

   protected void setTransactionIsolation (int iso) throws SQLException
   {
      // Only READ_COMMITTED is accepted; NONE is accepted on server type 8
      // only when it is already the current level.
      // Anything else is worth an exception.
      switch (iso) {
      case Connection.TRANSACTION_NONE:
         // TRANSACTION_NONE is 0, the field's initial value. So on server type 8 NONE is accepted
         // until another level has been set, and 7075 is raised after that.
         if (this.comm.serverOS == 8)
         {
            if (this.transactionIsolationLevel != iso)
               throw exceptions.getException(DB2LocalMessages.DYN_TRANSLVL_NOT_SUPPORTED);

            this.transactionIsolationLevel = iso;
         }
         else
         {
             String values[] = {Integer.toString(iso)};
             throw exceptions.getException(DB2LocalMessages.INVALID_TRANSACTION_LEVEL, values);
         }
         break;

      // These three fall through to the same 7072 error. Values not listed in the switch are
      // ignored without error.
      case Connection.TRANSACTION_REPEATABLE_READ:
      case Connection.TRANSACTION_SERIALIZABLE:
      case Connection.TRANSACTION_READ_UNCOMMITTED:
         {
             String values[] = {Integer.toString(iso)};
             throw exceptions.getException(DB2LocalMessages.INVALID_TRANSACTION_LEVEL, values);
       }

      case Connection.TRANSACTION_READ_COMMITTED:
        this.transactionIsolationLevel = iso;
        break;
     } // end switch iso

   }

   public void close()
    throws SQLException
   {
      comm.close();
   }

   /**
    * Reset commits any pending work, which also updates the section states.
    */
   public void reset()
         throws SQLException
   {
    commitTransaction();
   }

   public boolean isUDBCompatible()
   {
    return isUDBCompatible;
   }

   // Save Points use the
   // client/server JDBC framework to
   // communicate with the server to
   // set the save point.
   protected void setSavepoint(String save)
      throws SQLException
   {
		 // ON ROLLBACK RETAIN CURSORS keeps open cursors, and thus their sections, usable after a
		 // rollback to this savepoint.
		 String sqlString = "SAVEPOINT " + save + " ON ROLLBACK RETAIN CURSORS";
         DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         tempStatement.setup (this, warnings);
         tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         tempStatement.execute();
         tempStatement.getNextResultType();
         tempStatement.close();
   }

   // Releases the save point implicitly; this is only done for server type 9.
   protected void implicitReleaseSavepoint(String save)
      throws SQLException
   {
      	// Only server type 9 gets an explicit RELEASE SAVEPOINT here; other servers do nothing.
      	if (this.comm.serverType == 9)
		{
			String sqlString = "RELEASE SAVEPOINT " + save;
        	 DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         	tempStatement.setup (this, warnings);
         	tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         	tempStatement.execute();
        	tempStatement.getNextResultType();
        	tempStatement.close();
		}
   }

   // Release Save Point releases all
   // intermediate save points on the server.
   protected void releaseSavepoint(String save)
      throws SQLException
   {
		 String sqlString = "RELEASE SAVEPOINT " + save;
         DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         tempStatement.setup (this, warnings);
         tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         tempStatement.execute();
        tempStatement.getNextResultType();
        tempStatement.close();
    }

    protected void rollbackTransaction(String save)
      throws SQLException
   {
		String sqlString = "ROLLBACK TO SAVEPOINT " + save;
         DB2ImplStatement tempStatement = (DB2ImplStatement)createImplStatement(1000, 1003);
         tempStatement.setup (this, warnings);
         tempStatement.setSQL (new BaseSQL(sqlString, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
         tempStatement.execute();
         tempStatement.getNextResultType();
         tempStatement.close();
   }


    public String getCatalog()
      throws SQLException
   {
        // the default catalog is the database name
        	return databaseName;
   }

        public boolean supportsCancel()
    {
      return (comm.supportsCancel);
    }

    public boolean supportsSelectStarCommaColumn()
    {
      return false;
   }


        // Syntax code used for "INSERT INTO ... VALUES" statements
        // that supply no column values.
        public int getEmptyRowInsertSyntax()
        {
            return 4;
        }





        public boolean supportsQueryTimeout()
        {
            return false;
        }

	protected void fixupAutoIncrement(BaseColumn bc) throws SQLException
	{
           String isGenerated = "";
	   // Skipped for server type 8 or when no table name is known. bc.isAutoIncrement is then left
	   // as it was.
	   if (bc.tableName != null && (comm.serverOS != 8 ))
	   {
	      // Server type 3 reads the DEFAULT column and treats A, D or Y as generated. Other
	      // servers read GENERATED and treat only A or D as generated.
	      if (comm.serverOS == 3)
              {
		  // Table and column names are upper-cased with single quotes doubled. The match uses
		  // TBNAME and NAME only, so a table of the same name in another schema can supply the
		  // row.
		  String query = new StringBuffer().append("SELECT DEFAULT FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='").append((bc.tableName).toUpperCase().replace("'", "''")).append("'").append("AND NAME='").append((bc.name).toUpperCase().replace("'", "''")).append("'").toString();
		  DB2ImplStatement statement = (DB2ImplStatement) createImplStatement(1000, 1003);
		  statement.setup(this, warnings);
		  statement.setSQL(new BaseSQL(query, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
		  statement.execute();
		  // It is required that we consume to the end of output doing it this way
		  statement.getNextResultType();
		  BaseImplResultSet rs = statement.getNextResultSet();
		  rs.setImplStatement(statement);
		  rs.setWarnings(warnings);
		  // Result set and statement are closed in both branches, but not if getData or getString
		  // throws first.
		  if (rs.fetchAtPosition(0))
		  {
		      isGenerated = rs.getData(1,1).getString(-1,exceptions);
		      // close the result set and the statement
		      // We no longer need the resources used in this function.
		      rs.close();
		      statement.close();


		      // A, D or Y mark a generated column
		      if (isGenerated.equalsIgnoreCase("A") || isGenerated.equalsIgnoreCase("D") || isGenerated.equalsIgnoreCase("Y")) {
			  bc.isAutoIncrement = true;

		      }
		  }
		  else
		  {

		      // If fetchAtPosition returned nothing, then we
		      // should close the result set (release the resources)
		      rs.close();
		      statement.close();
		  }

	      }
              else
              {
                  String query = new StringBuffer().append("SELECT GENERATED FROM SYSIBM.SYSCOLUMNS WHERE TBNAME='").append((bc.tableName).toUpperCase().replace("'", "''")).append("'").append("AND NAME='").append((bc.name).toUpperCase().replace("'", "''")).append("'").toString();
		  DB2ImplStatement statement = (DB2ImplStatement) createImplStatement(1000, 1003);
		  statement.setup(this, warnings);
		  statement.setSQL(new BaseSQL(query, 0, quotingChar, new DB2EscapeTranslator(), exceptions));
		  statement.execute();
		  // It is required that we consume to the end of output doing it this way
		  statement.getNextResultType();
		  BaseImplResultSet rs = statement.getNextResultSet();
		  rs.setImplStatement(statement);
		  rs.setWarnings(warnings);
		  if (rs.fetchAtPosition(0))
		  {
		      isGenerated = rs.getData(1,1).getString(-1,exceptions);
		      // close the result set and the statement
		      // We no longer need the resources used in this function.
		      rs.close();
		      statement.close();
		  

		      if (isGenerated.equalsIgnoreCase("A") || isGenerated.equalsIgnoreCase("D")) {
			  bc.isAutoIncrement = true;
		      }
                  }
                  else
                  {
            		  // If fetchAtPosition returned nothing, then we
            		  // should close the result set (release the resources)
            		  rs.close();
            		  statement.close();
                  }
              }
          }
	}
}
