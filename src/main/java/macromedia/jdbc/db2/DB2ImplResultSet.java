package macromedia.jdbc.db2;

import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseData;
import macromedia.jdbc.base.BaseImplClob;
import macromedia.jdbc.base.BaseImplResultSet;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import macromedia.jdbc.db2.drda.DRDACommunication;
import macromedia.jdbc.db2.drda.DRDAPkgNamCsn;
import macromedia.jdbc.db2.drda.DRDAResultSetRequest;
import macromedia.jdbc.db2.drda.DRDAStatementRequest;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;

/**
 * This implements result set for the i (db2) side of things, using DRDA packets.
 */

public class DB2ImplResultSet extends BaseImplResultSet
{
    /**
      * The Source Control "footprint" string.
      */
    private static String footprint =
        "$Revision:   3.25.1.4  $"; //$NON-NLS-1$

    /** ResultSetRequest that does the actual work to populate the result set. */
    DRDAResultSetRequest request;
    /** Keep track if we're open or not. */
    boolean  isClosed;

    /** Handle on the external server connection. */
    DRDACommunication comm;

    /** whether this is a cached query or not. */
    boolean isCachedResultSet;

    ////////////////////////////////////////////////////////////////
    //
    //  CONSTRUCTORS
    //
    ///////////////////////////////////////////////////////////////

    /**
     * ImplResultSet constructor.
     * @param request
     * @exception SQLException
     */

    public DB2ImplResultSet(DRDAResultSetRequest request, DRDACommunication comm) throws SQLException{

        // Wraps an existing result set request that is already positioned on the server.
        this.request = request;
        isClosed = false;
        isCachedResultSet = false;

        this.comm = comm;
    }

    /**
     * Have a constructor that takes a DRDA statement request, for LOB-retrieval.
     *
     * @param request
     * @param comm
     * @exception SQLException
     */

    public DB2ImplResultSet(DRDAStatementRequest request, DRDACommunication comm) throws SQLException {
        // This is for LOB retrieval.  We build out our own DRDAResultSetRequest object,
        // copying the state of the passed-in statement request.

        this.request = new DRDAResultSetRequest(request.implConn, request.comm,
                                                request.reader, request.writer,
                                                request.packageConsistencyToken);
        // These fields are shared with the statement request, not copied, so the new request reads
        // the same column descriptions and cursor state.
        this.request.columnDescriptions = request.columnDescriptions;
        this.request.parameterDescriptions = request.parameterDescriptions;
        this.request.chainCommit = request.chainCommit;
        this.request.lobLocParam = request.lobLocParam;
        this.request.useOUTOVRlob = request.useOUTOVRlob;
        this.request.queryDataEndPosition = request.queryDataEndPosition;
        this.request.queryDataLen = request.queryDataLen;
        this.request.isCursorOpen = request.isCursorOpen;
        this.request.hasLobCols = request.hasLobCols;
        isClosed = false;
        isCachedResultSet = false;
        this.comm = comm;
    }

    /**
     * Dummy default constructor: creates a resultset which is already closed.
     */
    public DB2ImplResultSet() throws SQLException{
        // request and comm stay null. close and fetchAtPosition do nothing on this object.
        isClosed = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    //   RESULT SET SPECIFIC METHODS
    //
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Close the result set.
     *
     * @exception SQLException
     */
    
    public void close() throws SQLException {
        try
        {
        // Only actually send a close message if the cursor is open on the server side.

            if (!isClosed){

                // if there is leftover data on the line, we have to get it so we can send something next
                request.discardRemainingRows();

                // The rest of the current reply is consumed so the close request can be sent next.
                if(!request.reader.atEndOfReply()){
                    request.processReply(warnings);
                }
                
                // The cast is evaluated only when the cursor is not marked open and serverType is
                // not 9; in that case implStatement must be set. An explicitly closed cursor is
                // not closed a second time.
                if (request.isCursorOpen || ((comm.serverType == 9 || ((DB2ImplConnection)implStatement.implConnection).withHoldCursors) && !request.explicitlyClosedCursor)){

                    // close the query
                    request.closeQuery(warnings);
                    request.submitRequest();
                    request.processReply(warnings);

                    //if needed, disconnect package, since the cursor is closed

                    if(comm.implConn.inAutoCommit && comm.implConn.inGlobalTransaction){
                        // In autocommit within a global transaction, closing the cursor is
                        // followed by updatePackageSections.
                        comm.implConn.updatePackageSections();
                    }
                }
                // Set only after the close exchange succeeds, so a thrown error leaves the set
                // open and close can be called again.
                isClosed= true;
            }
        }
        catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }

    /**
     * Fetch to the indicated position in the result set.
     *
     * @param position the position from which to get data.
     * @return true if we got the requested position.
     * @exception SQLException
     */

    // Return true if we found the requested data.
    public boolean fetchAtPosition( int position ) throws SQLException{
        // a fetch always moves us to the next row.

        // check for closed
       if(isClosed)
            return false;

        // position is not used: each call advances exactly one row.
        if( request.getNextRow(warnings) ) {
            //successfully got a row
            return true;
        }
        return false;
    }

    /**
     * Method used to retrieve the actual data.
     *
     * @param column
     * @param type
     * @return BaseData for this particular column.
     * @exception SQLException
     */

    public BaseData getData(int column, int type) throws SQLException {

        BaseData c = request.getColumnBaseDataObject(column, type, warnings);

        int databaseMetaDataColumnType = 0;

        // For database metadata result sets, trim padded string columns and
        // translate DB2 code values into their JDBC equivalents.
        if (null != implStatement  &&  implStatement.databaseMetaDataResultSet != 0)
        {
            // The metadata result set kind selects which columns are trimmed or translated. A
            // trimmed column must hold a String, or the cast throws.
            databaseMetaDataColumnType = implStatement.databaseMetaDataResultSet;

            switch (databaseMetaDataColumnType)
            {
            case 1:
                if(column == 2 && c.data != null)
                    c.data = ((String)c.data).trim();
                return c;

            case 2:
                if((column == 2 || column == 6) &&
                   c.data != null)
                    c.data = ((String)c.data).trim();
                // Reads column 6 as the type name and replaces this column with its translated
                // JDBC type.
                if(column == 5){
                    // JDBC type : take the following "TYPE_NAME" column and translate it into its JDBC type.
                    String dbTypeName;
                    BaseData typeName = request.getColumnBaseDataObject(column+1, 10, warnings);
                    dbTypeName = typeName.getString(-1, exceptions);
                    c.setData(4,request.drdaUtil.DB2ToJdbcTypeName(dbTypeName));
                }
                
                // Only with serverOS 8 is the Y/N code in column 11 mapped to a nullability
                // constant; any other value becomes columnNullableUnknown.
                if(comm.serverOS == 8){
                    if(column == 11){
                        if(c.getString(-1, exceptions).equalsIgnoreCase("N")){
                            c.setData(4, new Integer(DatabaseMetaData.columnNoNulls));
                            return c;
                        }else if(c.getString(-1, exceptions).equalsIgnoreCase("Y")){
                            c.setData(4, new Integer(DatabaseMetaData.columnNullable));
                            return c;
                        }else{
                            c.setData(4, new Integer(DatabaseMetaData.columnNullableUnknown));
                        }
                    }
                }
                return c;

            case 5:
                // we want to trim anything returning a CHAR or VARCHAR
                if((column == 2 || column == 3) &&
                    c.data != null)
                    c.data = ((String)c.data).trim();
                return c;

            case 6:
                if(column == 2 && c.data != null)
                    c.data = ((String)c.data).trim();
                if((column == 4 || column == 7) && c.data != null)
                    c.data = ((String)c.data).trim();
                if(column == 6){
                    // JDBC type : take the following "TYPE_NAME" column and translate it into its JDBC type.
                    String dbTypeName;
                    BaseData typeName = request.getColumnBaseDataObject(column+1, 10, warnings);
                    dbTypeName = typeName.getString(-1, exceptions);
                    c.setData(4,request.drdaUtil.DB2ToJdbcTypeName(dbTypeName));
                }
                // Only with serverOS 8 are IN, INOUT and OUT mapped to procedure column modes; any
                // other value becomes procedureColumnUnknown.
                if(comm.serverOS == 8 && column == 5){
                    if(c.getString(-1, exceptions).equalsIgnoreCase("IN")){
                        c.setData(4, new Integer(DatabaseMetaData.procedureColumnIn));
                    }else if(c.getString(-1, exceptions).equalsIgnoreCase("INOUT")){
                        c.setData(4, new Integer(DatabaseMetaData.procedureColumnInOut));
                    }else if(c.getString(-1, exceptions).equalsIgnoreCase("OUT")){
                        c.setData(4, new Integer(DatabaseMetaData.procedureColumnOut));
                    }else{
                        c.setData(4, new Integer(DatabaseMetaData.procedureColumnUnknown));
                    }

                }
                if(comm.serverOS == 8 && column == 12){
                    if(c.getString(-1, exceptions).equalsIgnoreCase("NO")){
                        c.setData(4, new Integer(DatabaseMetaData.procedureNoNulls));
                        return c;
                    }else if(c.getString(-1, exceptions).equalsIgnoreCase("YES")){
                        c.setData(4, new Integer(DatabaseMetaData.procedureNullable));
                        return c;
                    }else{
                        c.setData(4, new Integer(DatabaseMetaData.procedureNullableUnknown));
                    }
                }
                return c;

            case 7:
                if(column == 3){
                    // JDBC type : take the following "TYPE_NAME" column and translate it into its JDBC type.
                    String dbTypeName;
                    BaseData typeName = request.getColumnBaseDataObject(column+1, 10, warnings);
                    dbTypeName = typeName.getString(-1, exceptions);
                    c.setData(4,request.drdaUtil.DB2ToJdbcTypeName(dbTypeName));
                }
                return c;

            case 9:
            case 14:
                if(column == 2 && c.data != null)
                    c.data = ((String)c.data).trim();
                return c;

            case 15:
                if((column == 1 || column == 2) && c.data != null)
                    c.data = ((String)c.data).trim();
                return c;

            // Case 10 trims its own columns, then also applies the case 11 and 12 rules.
            case 10:
                if((column == 6 || column == 4 || column == 8) && c.data != null)
                    c.data = ((String)c.data).trim();
                // fall through
            case 11:
            case 12:
                if((column == 2 || column == 6) && c.data != null)
                    c.data = ((String)c.data).trim();

                // map the 11th column's rule code to its JDBC value.
                if(column == 11 && comm.serverOS == 8){
                    // Letter codes are compared case-sensitively; any unlisted code maps to
                    // importedKeyNoAction.
                    if(c.getString(-1, exceptions).equals("A")){
                        c.setData(4, new Integer(DatabaseMetaData.importedKeyNoAction));
                    }else if(c.getString(-1, exceptions).equals("C")){
                        c.setData(4, new Integer(DatabaseMetaData.importedKeyCascade));
                    }else if(c.getString(-1, exceptions).equals("N")){
                        c.setData(4, new Integer(DatabaseMetaData.importedKeySetNull));
                    }else if(c.getString(-1, exceptions).equals("R")){
                        c.setData(4, new Integer(DatabaseMetaData.importedKeyRestrict));
                    }else{
                        c.setData(4, new Integer(DatabaseMetaData.importedKeyNoAction));
                    }
                }
                return c;

            // Column 7 is always returned as null. Case 16 then also applies the case 13 trimming.
            case 16:
                if(column == 7 && c.data != null)
                    c.data = null;
                if((column == 2 || column == 4 || column == 5 || column == 6) && c.data != null)
                    c.data = ((String)c.data).trim();
                // fall through
            case 13:
                if((column == 2 || column == 5 || column == 13) && c.data != null)
                    c.data = ((String)c.data).trim();
                return c;

            default:
                return c;
            }
        }

        return c;
    }


    /**
     * Make a result set based on a cached buffer.
     *
     * @param buffer buffer to cache DRDA responses to query result set request.
     * @param bufOffset offset into buffer to start reading from.
     * @param columnDescriptions information about each column that may be read from the cached result set.
     * @param parameterDescriptions parameters of the request.
     * @param pkgnamcsn package name and section of the request.
     * @param storedProc whether this is a stored procedure result set.
     * @exception SQLException
     */
    public void makeResultSetCached(byte buffer[],
                                              int bufOffset,
                                              BaseColumns columnDescriptions,
                                              BaseParameters parameterDescriptions,
                                              DRDAPkgNamCsn pkgnamcsn,
                                              boolean storedProc) throws SQLException{

    	try
        {
	        // A non-zero offset is advanced by one byte before reading; offset 0 is used as given.
	        if (bufOffset > 0)
	            bufOffset++;

	        // An existing request is required: its connection, comm and writer are reused for the
	        // cached request built below.
	        isCachedResultSet = true;

	        // create a new buffer from the passed-in buffer
	        UtilPagedTempBuffer responseBuffer = new UtilPagedTempBuffer();
	        // The passed-in bytes are written into a new paged buffer starting at offset 0.
	        responseBuffer.write(0,buffer);

	        // byte ordered data reader
	        DRDAByteOrderedDataReader reader = new DRDAByteOrderedDataReader(responseBuffer, bufOffset,comm.defaultCCSIDTransliterator,comm);

	        // create a resultset request
	        request = new DRDAResultSetRequest(request.implConn, request.comm, reader, request.writer, pkgnamcsn);
	        request.setParameters(parameterDescriptions);
	        request.isStoredProcedureRS = storedProc;

	        request.columnDescriptions = columnDescriptions;
            request.isCachedRequest = true;

            // process the reply
            request.processMode = 0;
           // The reply is read from the cached buffer, not from the server.
           request.processReply(warnings);

	        // mark the cursor as open
	        request.isCursorOpen = true;


	    }
    	catch (UtilException ex) {
    		throw comm.exceptions.getException(ex);
    	}

    }

    public BaseColumns getColumnDescriptions()
    {
    	return request.columnDescriptions;
    }
    
    /**
     * Overridden method to handle resultset implementations over requests.
     * Always returns true.
     *
     * @exception SQLException
     */
        
    protected boolean setupForNextResultSetInMultipleResult() throws SQLException {
        // Always reports success; this override does no server work.
        return true;
    }

    //Implement the undocumented readClob method
    //that reads a clob in cross db format.
    public BaseImplClob readClob(RandomAccessFile f) throws SQLException, IOException{
		try{
			// The layout is an 8-byte length followed by that many bytes in code page 1252.
			// writeClob writes the same layout.
			long readLen = f.readLong(); 
            // A negative length, or one longer than the rest of the file, is treated as a
            // truncated file.
            if (readLen < 0 || readLen > f.length() - f.getFilePointer()) {
                throw new EOFException();
            }
            byte[] bytes = new byte[(int) readLen];
            f.read(bytes,0,(int) readLen);
            String decoded = comm.transliteratorPool.getTransliteratorForCodePage("1252").decode(bytes,0,bytes.length);
            CharArrayReader clob = new CharArrayReader(decoded.toCharArray());
            // The result is an in-memory clob, so more than 32700 characters make its constructor
            // throw.
            return new DB2ImplClob(clob,comm.implConn);
		}catch(UtilException e){
            throw new SQLException(e.getMessage());
		}
	
	}
	
	public void writeClob(RandomAccessFile f, BaseImplClob impl) throws SQLException, IOException
	{
		
		// Any implementation other than DB2ImplClob is cast to DB2LargeImplClob; other types throw
		// ClassCastException.
		if(!(impl instanceof DB2ImplClob)){ 
			try{
				long length = ((DB2LargeImplClob)impl).getLength();
				// The length goes first so readClob can check it before reading the data.
				f.writeLong(length);
				UtilPagedTempBuffer paged = ((DB2LargeImplClob)impl).getData();
				InputStream is =((DB2LargeImplClob)impl).clobTransliterator.decodeAsAsciiStream( paged.getInputStream() );
				int len = (int) length;
		    	int readChars = 0;
		    	byte[] buf = new byte[16384];
		    	while(len > 0){
		    		// Data is written in 16384-byte chunks, with the last buffer sized to the
		    		// remainder. A length of 40000 gives 16384, 16384 and 7232.
		    		if(len < 16384){
		    			buf = new byte[len];
		    		}
		    		readChars = is.read(buf,0,Math.min(16384,len));
		    		// A stream that ends before the length written above leaves the file short.
		    		if (readChars < 0)
		    			throw new EOFException();
		    		f.write(buf, 0, readChars);
		    		len -= readChars;
		    	}

			}catch(UtilException e){
	            throw comm.exceptions.getException(e);
	        }
	        catch (IOException e) {
	            throw comm.exceptions.getException(e);
	        }
		} else {
			long length = ((DB2ImplClob)impl).getLength();
            f.writeLong(length);
            // Writes only the first length bytes of the fixed in-memory array.
            f.write(((DB2ImplClob)impl).getData(),0, (int) length);
		}
	}
	
	
    public int getColumnAccess()
    {
    	return 2;
    }
}
