package macromedia.jdbc.db2;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseImplClob;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.db2.drda.DRDAByteOrderedDataReader;
import macromedia.jdbc.db2.drda.DRDAParameter;
import macromedia.jdbc.db2.drda.DRDAPkgNamCsn;
import macromedia.jdbc.db2.drda.DRDAQueryStatementRequest;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;
import macromedia.util.UtilTransliterator;

/**
 * Clob that either already holds its data in a paged buffer (server side) or holds only a locator
 * and pulls the data on first use (client side). isInitialized records whether that pull has
 * happened.
 */
public class DB2LargeImplClob extends BaseImplClob {
    private static String footprint = "$Revision:   3.12.1.2  $";

    //this is the max length of a CLOB in DB2. 
    public static final int MAX_CLOB_SIZE = Integer.MAX_VALUE; 
      
    DB2ImplConnection con; 
    DB2ImplResultSet results; 
    
	private long length;
    private UtilPagedTempBuffer clobData;
    private byte[] locator;
	
	// is the buffer loaded
	private boolean isInitialized;

    //transliterator 
    public UtilTransliterator clobTransliterator; 

	/**
     * Constructor for client. This only fetches the locator of the clob. Actual 
     * data is not fetched.
     *
     * @param locator The locator for the clob 
     * @param con The connection over which the data is transmitted. 
	 */
    public DB2LargeImplClob(byte[] locator, DB2ImplConnection con, 
                            UtilTransliterator clobTransliterator)
                                throws SQLException {
		super(con.exceptions);
		this.locator = locator;
		// -1 means the length is not known yet; getLength, readData and writeData load the data
		// before relying on it.
		this.length = -1;  //indicates that this is client side
        this.con = con;  
		isInitialized = false;
        this.clobTransliterator = clobTransliterator; 
	}

	/**
     *  This constructor is used for Server side clobs whose contents are
	 *  already available.
     *
     * @param length The length of the clob. 
     * @param con The connection over which the data is transmitted. 
     * @param clobData The contents of the clob. 
     * @param clobTransliterator The Transliterator to use to handle character
     *                           conversions. 
	 */
	public DB2LargeImplClob(long length, DB2ImplConnection con, 
                            UtilPagedTempBuffer clobData, 
                                UtilTransliterator clobTransliterator) 
                                    throws SQLException {
		super(con.exceptions);
		this.locator = null;
		this.length = length;  //indicates that this is server side
        this.con = con;  
		isInitialized = true;
        this.clobTransliterator = clobTransliterator; 
        this.clobData = clobData; 
        // The server counts bytes; the reads count the characters of the decoded stream.
        try {
            this.length = clobTransliterator.decodeAsAsciiStream(clobData.getInputStream())
                    .transferTo(OutputStream.nullOutputStream());
        } catch (Exception e) {
            throw con.exceptions.getException(e);
        }
	}
	
    
    /**
	 * Loads the clob data; only host servers are handled
	 */
	private void initClobData() throws SQLException {
        // Data is fetched only when serverOS is 3 or 8. For any other value nothing is loaded and
        // isInitialized stays false, so clobData stays null and length stays -1.
        if((con.comm.serverOS == 3) || (con.comm.serverOS == 8)){ 
            initClobDataHost();
        } 
	}

    /**
     * For the HOST system this will use a query to fetch the CLOB data. 
     */
    private void initClobDataHost() throws SQLException{ 
		// Set before the round trips, so an exception partway through is not retried on the next
		// call.
		isInitialized = true;

		// The locator is cast to a CLOB of MAX_CLOB_SIZE, so a one-row query over SYSIBM.SYSDUMMY1
		// yields the value the locator refers to.
		String sql = "SELECT CAST (? AS CLOB(" + MAX_CLOB_SIZE + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";
		DRDAByteOrderedDataReader dataReader = new DRDAByteOrderedDataReader(con.comm.defaultCCSIDTransliterator, con.comm);
		dataReader.setToBigEndian();
		
		BaseParameters params = new BaseParameters(1, con.exceptions);
		// The locator bytes travel as parameter 1. The DRDAParameter below marks them as a lob
		// locator, so they are not sent as clob text.
		BaseParameter blobParam = new BaseParameter(java.sql.Types.CLOB, 2, locator);
		params.set(1, 1, blobParam);
        //the index is always set to 1 
		DRDAParameter lobLocatorParam = new DRDAParameter(blobParam, 26, 4, 0, false);
		lobLocatorParam.isLobLocator = true;
		
		// A section is borrowed for this query and handed back through markThisSectionNumber at
		// the end.
		int sectionNumber = con.getAvailableSectionNumber(false, false);  
		String sectionNum = "A";
		String pkgnamcsn = con.packageName + "A";
		DRDAPkgNamCsn pkgnamcsnObj = new DRDAPkgNamCsn(con.databaseName, con.collectionId, pkgnamcsn, sectionNumber, null);
		DRDAQueryStatementRequest qryStmt = new DRDAQueryStatementRequest(
		    con, con.comm, dataReader, con.dataWriter, pkgnamcsnObj);
		qryStmt.setParameters(params);
		qryStmt.chainCommit = false;
		qryStmt.lobLocParam = lobLocatorParam;
		qryStmt.writePRPSQLSTT(sql, true, false);
		qryStmt.openQuery(con.warnings, false);
		qryStmt.submitRequest();
		qryStmt.processMode = 1;
		qryStmt.processReply(con.warnings);

		results = new DB2ImplResultSet(qryStmt, con.comm);		
		results.request.useOUTOVRlob = false;
        results.fetchAtPosition(0);

		// Column 1 read as a long gives the length. Zero skips the second round trip and leaves an
		// empty buffer.
		length = results.getData(1, 5).getLong(con.exceptions);
		if (length == 0) {
            clobData = new UtilPagedTempBuffer();
		} 
        else {
            // When serverType is 9 the data is already in the pending reply. Otherwise the query
            // must be continued and resubmitted before lobBuffer is filled.
            if (con.comm.serverType == 9) {
                //the lob data is in the pending reply for the qryStmt
                qryStmt.processReply(con.warnings);
                clobData = qryStmt.lobBuffer;

            } else { 
                //get the reply for queryStmt, these are just null bytes 
                results.request.discardReplyBytes();
                
                results.request.continueQuery(con.warnings); 
                qryStmt.submitRequest(); 

                qryStmt.processReply(con.warnings); 
                clobData = qryStmt.lobBuffer; 
            } //if (serverType == 9) 

		} //if (length ==0)
        // Leftover reply bytes are discarded before the result set is closed and the section
        // released.
        qryStmt.discardReplyBytes();
        results.close();
		con.markThisSectionNumber(sectionNumber, sectionNum, false, DB2ImplStatement.SECTION_FREE);        
        
    } //initClobDataHost()

    
    /**
     * gets the buffer containing the CLOB data 
     */
	public UtilPagedTempBuffer getData() {
		return clobData;
	}

	/**
	 * Gets the length of the clob 
	 * @return the length
	 */
	public long getLength() throws SQLException {
        if(!isInitialized) { 
	 		initClobData();
        } 
		return length;
	}

	/**
	 * Closes the clob 
	 */
	public void close() throws SQLException {
        // Only the buffer is dropped and isInitialized stays true, so nothing reloads it; readData
        // and writeData then throw 6009.
        clobData = null;
	}

	/**
	 * The character encoding of the data returned by readData
	 */
	public int getCharacterEncoding() {
		return 1;
	}

	/**
	 * @param buffer the destination of the data
	 * @param bufferOffset the offset in buffer to start writing at
	 * @param inputOffset the 1 based position in the clob to read from
	 * @param length the number of bytes to read
	 * @return the number of bytes read
	 */
	public int readData(byte[] buffer, int bufferOffset, 
                        long inputOffset, int length) throws SQLException {
        int bytesRead = 0;

        if(!isInitialized) { 
	 		initClobData();
        } 
        if (length > 0) {
            if(clobData == null) {
                throw exceptions.getException(6009);
            }

            try {
                // A fresh decoded stream is opened on every call, so reading at offset n first
                // skips n-1 bytes.
                InputStream in = clobTransliterator.decodeAsAsciiStream(clobData.getInputStream());
                in.skip(inputOffset - 1); //clobs are 1 indexed
                int bytesToRead = length;
                int offset = bufferOffset; 

                // read may return fewer bytes than asked, so the loop repeats until exactly length
                // bytes are copied or the stream ends.
                while(bytesToRead != 0) { 
                    int tempBytesRead = in.read(buffer, offset, bytesToRead);  
                    if (tempBytesRead < 0) break;
                    //decrement the bytes left to read by number of bytes read. 
                    bytesToRead -= tempBytesRead; 
                    //incement the offset by the number of bytes read. 
                    offset += tempBytesRead; 
                    //increment the number of bytes read. 
                    bytesRead += tempBytesRead; 
                }
            }
			catch (Exception e) {
				throw con.exceptions.getException(e);
			}
        } //if(length > 0) 
        
        return bytesRead;        
    } //readData()


	public int writeData(long offset, byte[] buffer, int bufferOffset, 
                            int length) throws SQLException {
        int bytesWritten = 0; 

        if(!isInitialized) { 
	 		initClobData();
        } 
        
        //check for positive overflow
        if (offset + length - 1 > Integer.MAX_VALUE) {
            String message[] = new String[1];
            message[0] = String.valueOf(Integer.MAX_VALUE);
            throw exceptions.getException(DB2LocalMessages.MAXIMUM_CLOB_LENGTH_EXCEEDED, message);
        } 
        
        else if (offset - 1 > this.length) {
            String message[] = new String[2];
            message[0] = String.valueOf(offset);
            message[1] = String.valueOf(this.length);
            throw exceptions.getException(DB2LocalMessages.INVALID_CLOB_OFFSET, message);
        } 
        
        if(clobData == null) {
            throw exceptions.getException(6009);
        }

        try {
            // The bytes to write are ISO 8859-1 characters, as getCharacterEncoding says; they are
            // re-encoded through clobTransliterator.
            String s = new String(buffer, bufferOffset, length, StandardCharsets.ISO_8859_1);
            byte[] temp = clobTransliterator.encode(s);
            //ok. now write this stuff to the thing. 
            bytesWritten = clobData.write(offset -1, temp, 0, temp.length);
        } 
        catch (UtilException e) { 
            throw con.exceptions.getException(e);
        }

        // The length counts characters, as the reads do: the clob grows to the end of the write.
        // An empty clob is only written at position 1, so it takes the characters just written.
        this.length = Math.max(this.length, offset - 1 + length);
        
        return bytesWritten;
    } //writedata 


	
	/**
	 * @return true, searching within the clob is supported
	 */
	public boolean supportsSearch() {
		return true;
	}

	/**
	 * @param pattern the text to look for
	 * @param start the 1 based position to start searching at
	 * @return the 1 based position of the pattern, or -1 if it is not found
	 */
	public long find(String pattern, long start) throws SQLException {
		long location = -1L;
		
		// -1 so it is zero based
		start--;
		byte[] patternBytes;
		try {
			// The pattern is compared byte for byte against the decoded ASCII stream, so it is
			// encoded as ISO 8859-1. The platform default is the fallback.
			patternBytes = pattern.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// unlikely to happen
			patternBytes = pattern.getBytes();
		}

		if(!isInitialized) {
	 		initClobData();
        }
		InputStream in;
		try {
			in = clobTransliterator.decodeAsAsciiStream(clobData.getInputStream());
			in.skip(start);
			int match = 0;
			int j;
			// match advances while bytes agree. A partial match that fails starts the search again
			// one byte after its first byte. Example: data "abc", pattern "bc", start 1: the loop
			// ends with j 3 and match 2, so the result is 3 - 2 + 1 = 2.
			for (j = (int)start; (match < patternBytes.length) && (j < length); j++) {
				if (((byte) in.read()) == patternBytes[match]) {
					match++;
				} else if (match > 0) {
					j -= match;
					in = clobTransliterator.decodeAsAsciiStream(clobData.getInputStream());
					in.skip(j + 1);
					match = 0;
				}
			}
			if (match == patternBytes.length) {
				// Zero-based index of the first matched byte; the +1 below turns it back into a
				// 1-based position.
				location = (long)j - patternBytes.length;
			}
		} catch (Exception e) {
			throw exceptions.getException(e);
		}
		if (location != -1L) {
			location++;
		}
		return location;
	}

	/**
	 * @param newLength the length the clob is cut down to
	 */
	public void truncate(long newLength) throws SQLException {
        if(!isInitialized) {
	 		initClobData();
        }
        if(clobData == null) {
            throw exceptions.getException(6009);
        }
        //truncate the clobData
        try {
            clobData.truncate(newLength);
        } catch(UtilException e) { 
            throw exceptions.getException(e); 
        } 
		// Length follows the truncated buffer.
		length = newLength;
	}
}
