package macromedia.jdbc.db2;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.base.BaseImplBlob;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import macromedia.jdbc.db2.drda.DRDAParameter;
import macromedia.jdbc.db2.drda.DRDAPkgNamCsn;
import macromedia.jdbc.db2.drda.DRDAQueryStatementRequest;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;

/**
 * Holds BLOB bytes in a paged temp buffer, either fetched from the server through a locator or
 * supplied already filled. Public positions are 1-based, while buffer offsets are 0-based.
 */
public class DB2ImplBlob extends BaseImplBlob {

    /**
     * The Source Control "footprint" string.
     */
    private static String footprint =
        "$Revision:   3.15.1.2  $"; //$NON-NLS-1$

    /** Maximum width for a BLOB column. */
    public static final int MAX_BLOB_SIZE = Integer.MAX_VALUE;

    /** Connection used to set/get blob data. */
    DB2ImplConnection con;

    /** Internal ResultSet to get the BLOB data. */
    DB2ImplResultSet results;

    /** Length in bytes of this blob. */
    private long length;

    /** Buffer storing the BLOB data. */
    private UtilPagedTempBuffer blobData;

    /** LOB locator, or null if not yet created. */
    private byte locator[];

    /**
     * While false, getLength and readData try to fetch the data from the server before using
     * length or blobData.
     */
    private boolean isInitialized;

    /**
     * DB2Blob constructor.
     *
     * @param locator a blob locator, referencing LOB data stored on the server.
     * @param con the connection on which this blob was created.
     * @exception SQLException
     */
    public DB2ImplBlob(byte[] locator, DB2ImplConnection con) throws SQLException
    {
        super(con.exceptions);
        this.locator = locator;
        // -1 marks the length as unknown until the data is fetched.
        length = -1;
        this.con = con;
        isInitialized = false;
        // For a serverOS other than 3 or 8 nothing is fetched, so length stays -1 and blobData
        // stays null.
        initBlobData();
    }

    /**
     * ImplBlob constructor for blob data already held in a buffer.
     */

    public DB2ImplBlob(long length, DB2ImplConnection con, UtilPagedTempBuffer data) throws SQLException
    {
        super(con.exceptions);
        locator = null;
        this.length = length;
        this.con = con;
        // Keeps a reference to the caller's buffer, not a copy, and marks the blob ready so no
        // server round trip is made.
        isInitialized = true;
        blobData = data;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Contructor Support
    //
    //////////////////////////////////////////////////////////////////////////////

    /**
     * initBlobData
     * Retrieves the blob data from the DB2 server
     * @exception SQLException
     */

    private void initBlobData() throws SQLException
    {

        // Initialize the blobData for the z/OS, iSeries server

        if (con.comm.serverOS == 3)
            initBlobDataHost();
        else if (con.comm.serverOS == 8 && !isInitialized)
            initBlobDataHost();
    }

    /**
     * Do this for z/OS, iSeries
     */

    private void initBlobDataHost() throws SQLException
    {
        // Set before the round trip, so if anything below throws, the blob stays marked
        // initialized and later calls do not retry the fetch.
        isInitialized = true;
        // The locator is the only parameter. Casting it back to BLOB returns the value as a
        // one-row, one-column result.
        String sql = "SELECT CAST (? AS BLOB(" + MAX_BLOB_SIZE + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";

        
        // Create a byteordereddatareader for the data
        DRDAByteOrderedDataReader reader = new DRDAByteOrderedDataReader(con.comm.defaultCCSIDTransliterator,con.comm);
        // Reply fields for this request are decoded in big-endian order.
        reader.setToBigEndian();
                      
        // Create a LOB locator parameter.

        BaseParameters parameters = new BaseParameters(1, con.exceptions);
                        
        
        BaseParameter parameter = new BaseParameter(Types.BLOB, 2, locator);
        parameters.set(1, 1, parameter);
        DRDAParameter lobLocatorParameter = new DRDAParameter(parameter, 25, 4, 0, false);
        // The same parameter object is also handed to the request as lobLocParam below.
        lobLocatorParameter.isLobLocator = true;
                        
        // Send the request - derived from code from prepareQuery() and executeQuery()
        int availableSectionNumber = con.getAvailableSectionNumber(false, false);
        // The section is borrowed under the "A" package suffix and must be released with the same
        // suffix at the end of this method.
        String sectionPackage = con.packageName + "A";
        DRDAPkgNamCsn csn = new DRDAPkgNamCsn(con.databaseName,con.collectionId, sectionPackage,availableSectionNumber,null);
        DRDAQueryStatementRequest request = new DRDAQueryStatementRequest(con, con.comm, reader, con.dataWriter, csn);
        request.setParameters(parameters);
        request.chainCommit = false;
        request.lobLocParam = lobLocatorParameter;
        request.writePRPSQLSTT(sql, true, false); 
        request.openQuery(con.warnings, false);
        request.submitRequest();

        //Process the reply - derived from code from resultSet.fetchAtPosition()

        request.processMode = 1;
        request.processReply(con.warnings);

        // internal result set
        results = new DB2ImplResultSet(request, con.comm);
        results.request.useOUTOVRlob = false;
        // fetchAtPosition ignores its argument and moves to the next row, which here is the only
        // row.
        results.fetchAtPosition(0);

        // blob length
        length = results.getData(1,5).getLong(con.exceptions);
        
        // An empty buffer, rather than null, lets readData, writeData and find work on a
        // zero-length blob.
        if(length == 0) //we will never see a request.lobBuffer if we get zero-length data
            blobData = new UtilPagedTempBuffer(); //blobData is more useful initialized
        else if (con.comm.serverType == 9){
            // With serverType 9 the LOB bytes come in the pending reply, so no extra request is
            // sent.
            request.processReply(con.warnings); //the processReply call initializes request.lobBuffer
            blobData = request.lobBuffer;
        }else{

            //Discard the column information so we can get to the data
            results.request.discardReplyBytes();
            // For other server types the data must be asked for explicitly. The column information
            // is dropped first, then the query is continued and its reply read into lobBuffer.
            results.request.continueQuery(con.warnings);
            request.submitRequest();

            request.processReply(con.warnings);
            
            // Set up the buffer
            blobData = request.lobBuffer;
        }
        	//Discard the rest of the data from the reply
            request.discardReplyBytes();
            // The internal result set is closed before its section is handed back.
            results.close();

            con.markThisSectionNumber(availableSectionNumber, "A", false, DB2ImplStatement.SECTION_FREE);
    }


    /*
     * Public Methods
     */

    /**
     * getLength
     * Returns the length of the blob/
     */

    public long getLength() throws SQLException
    {

        // May still return -1 when the server OS does not trigger a fetch.
        if(!isInitialized)
            initBlobData();
        return length;
    }

    /**
     * Patch the base close method.
     *
     * @exception SQLException
     */

    public void close() throws SQLException
    {
        // Only the buffer reference is dropped, so later readData and writeData calls throw.
        blobData = null;

    }

    public int readData(byte buf[], int startData, long position, int lenData) throws SQLException
    {
        if(!isInitialized)
            initBlobData();
        if (blobData == null)
            throw exceptions.getException(6009);
        try {
            // Converts the 1-based position to a buffer offset, so position 1 reads from offset 0.
            return blobData.read(position - 1, buf, startData, lenData);
        }
        catch (UtilException e) {
            throw con.exceptions.getException(e);
        }
    }


    public int writeData(long position, byte buf[], int startData, int lenData)
        throws SQLException
    {
    	isInitialized=true;
        if(!isInitialized)
            initBlobData();
        int bytesWritten = 0;

        // position is a long, so the sum cannot overflow int. For example, position 10 with
        // lenData 5 writes up to byte 14, which must not exceed MAX_BLOB_SIZE.
        if (position + lenData - 1 > MAX_BLOB_SIZE) {
            String [] params = { String.valueOf(MAX_BLOB_SIZE) };
            throw exceptions.getException(DB2LocalMessages.MAXIMUM_BLOB_LENGTH_EXCEEDED, params);
        }

        // Writes may overwrite or append directly after the end, but may leave no gap. With length
        // 100, position 101 is the highest allowed.
        if (position - 1  > length)
        {
            String [] params = { String.valueOf(position), String.valueOf(length)};
            throw exceptions.getException(DB2LocalMessages.INVALID_BLOB_OFFSET, params);
        }

        if (blobData == null)
            throw exceptions.getException(6009);
        try {
            bytesWritten = blobData.write(position - 1, buf, startData, lenData);
        }
        catch (UtilException e) {
            throw con.exceptions.getException(e);
        }
        // After overwriting or extending existing data, the buffer size is the new length.
        if(length == 0){
        	length = bytesWritten;
        }else{
        	length = blobData.getSize();
        }
        return bytesWritten;
    }

    ////////////////////////////////////////////////////////////////
    //
    //  Search and replace methods go below.
    //
    ////////////////////////////////////////////////////////////////


    /**
     * Indicates that this blob supports searching.
     *
     * @return true
     */

    public boolean supportsSearch()
    {
        return true;
    }

//////////////////////////////////////////////////////////////////////////
//
//  Other Methods
//
//////////////////////////////////////////////////////////////////////////

    /**
     * Find the matching pattern in this blob.
     *
     * @param obPattern the pattern which we will look for.
     * @param offset the 1-based position to start searching from.
     * @return the 1-based position of the match, or -1 if not found.
     */

    public long find(byte obPattern[], long offset) throws SQLException {
        long matchIndex = -1;
        long searchIndex = offset - 1;

        if(!isInitialized)
            initBlobData();
        if (blobData == null)
            throw exceptions.getException(6009);
        try {
            // We're going to use streams here, because for a search on the entire blob, we're going to have
            // to read it in from disk page to page, anyway.   Using streams, we get some nice read-ahead performance
            // benefits.

            // Skip to the appropriate position in the stream.
            InputStream istream = blobData.getInputStream();
            // Moves the stream to the 0-based start offset of the search.
            istream.skip(searchIndex);

            // Compare it against the bytes in our pattern array.
            int patternLoc = 0;
            int curVal = 0;

            // curVal is the absolute 0-based offset of the next byte read; the scan stops at
            // length.
            // A partial match that fails starts the search again one byte after its first byte.
            for (curVal = (int) searchIndex; patternLoc < obPattern.length && curVal < length; curVal++) {
                if ((byte) istream.read() == obPattern[patternLoc]) {
                    patternLoc++;
                } else if (patternLoc > 0) {
                    curVal -= patternLoc;
                    istream = blobData.getInputStream();
                    istream.skip(curVal + 1);
                    patternLoc = 0;
                }
            }

            if (patternLoc == obPattern.length) {
                // curVal ends one past the last matched byte. Matching offsets 4 and 5 with a
                // 2-byte pattern gives curVal 6, start 4, and a returned position of 5. An empty
                // pattern returns offset itself.
                matchIndex = curVal - obPattern.length;
            }

        }
        catch (IOException ioex) {
            throw exceptions.getException(ioex);
        }

        // Switch the match index over to a 1-based range, check and return.
        if (matchIndex != -1) {
            matchIndex += 1;
        }

        return matchIndex;
    }

    public void truncate(long len) throws SQLException
    {
        if (blobData == null)
            throw exceptions.getException(6009);
        try{
            blobData.truncate(len);
        }catch(UtilException e){
            throw exceptions.getException(e);
        }
        // Reached only when the buffer truncation succeeded; otherwise length keeps its old value.
        length = len;
    }

}
