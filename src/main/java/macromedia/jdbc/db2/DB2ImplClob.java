package macromedia.jdbc.db2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseImplClob;
import macromedia.util.UtilBoyerMooreSearchStrategy;
import macromedia.util.UtilBruteForceSearchStrategy;
import macromedia.util.UtilDebug;
import macromedia.util.UtilException;
import macromedia.util.UtilSearchStrategy;

/**
 * Represents a CLOB in the DB2 driver.  In this case, we store CLOB data completely
 * in memory.  This is just a case of convenience.
 */

public class DB2ImplClob extends BaseImplClob{
    /**
      * The Source Control "footprint" string.
      */
    private static String footprint =
    "$Revision:   3.5.1.0  $"; //$NON-NLS-1$

    /** Length of the data in this clob. */
    private long length = -1;

    /** Data for this clob. */
    private byte clobData[] = null;
    
    // Fixed capacity of the in-memory clob buffer.
    private static final int MAX_CLOB_SIZE = 32700;

    /**
     * DB2Clob constructor.  For now, we get data for our constructor
     * from a reader, and just send back a DB2 object that supports
     * stream accesses.
     *
     * @param creader reader used to extract clob data.
     * @param con the connection on which this clob was created.
     * @exception SQLException
     */

    public DB2ImplClob(Reader creader, DB2ImplConnection con) throws SQLException
    {
        super(con.exceptions);

        initClobData(creader);
    }

    /**
     * Initialize the in-memory representation of the clob data, based on
     * the passed in reader.
     *
     * @param creader reader used to extract clob data.
     * @exception SQLException
     */

    private void initClobData(Reader creader) throws SQLException {
        int curchar = 0;
        // Characters are read one at a time, each into one byte of the fixed array.
        BufferedReader bufReader = new BufferedReader(creader);

        // NOTE: UPGRADE - we're going to arbitrarily limit ourselves to a 32k buffer, for now.
        clobData = new byte[MAX_CLOB_SIZE];
        
        try {
            int read = bufReader.read();
            while( read != -1 ) {
                // Exactly MAX_CLOB_SIZE characters fit; one more throws.
                if (curchar >= MAX_CLOB_SIZE) {
                    String [] params = { String.valueOf(MAX_CLOB_SIZE) };
                    throw exceptions.getException(DB2LocalMessages.MAXIMUM_CLOB_LENGTH_EXCEEDED, params);
                }
                // Only the low 8 bits of each char are kept, so U+0141 is stored as 0x41. This
                // matches the ISO8859 encoding reported by getCharacterEncoding.
                clobData[curchar] = (byte) read;
                curchar++;
                read = bufReader.read();
            }
            // Set only once the whole reader has been consumed.
            length = curchar;
        }
        catch (IOException ioex) {
            UtilDebug.assert_("Error reading clob data", false);
            // A read failure fails the constructor, so no clob with null data is handed out.
            clobData = null;
            throw exceptions.getException(ioex);
        }

    }

    /*
     * Internal Public Methods
     */

    /**
     * Retrieve the data for this clob.
     *
     * @return byte[] array holding the data of this clob.
     */

    public byte[] getData() {
        // Returns the internal array itself, which is MAX_CLOB_SIZE bytes long; only the first
        // length bytes are data.
        return clobData;
    }

    /*
     * Public Methods
     */

    /**
     * Return the length of this clob.
     *
     * @exception SQLException
     */

    public long getLength() throws SQLException {
        return length;
    }

    /**
     * Patch the base close method.
     *
     * @exception SQLException
     */

    public void close() throws SQLException
    {
        clobData = null;
    }

    /**
      * Returns a status indicating the encoding to be used for
      * character data in the concrete implementation. This is an int deliberately
      * to avoid requiring an extra return-value class.
      *
      * @return
      *   0 - CLOB_ENCODING_CONNECTION
      *   1 - CLOB_ENCODING_ISO8859
      */
    public int getCharacterEncoding()
    {
        return 1;
    }

    ////////////////////////////////////////////////////////////////
    //
    //  Read and write methods go below.
    //
    ////////////////////////////////////////////////////////////////

    public int readData(byte buf[], int startData, long position, int lenData) throws SQLException{

        if (clobData == null)
            throw exceptions.getException(6009);
        // Converts the 1-based position to an array index. Copying past the array end throws
        // IndexOutOfBoundsException, and lenData is returned unchanged.
        System.arraycopy(clobData,(int) (position - 1),buf, startData, lenData);

        return lenData;
    }

    public int writeData(long position, byte buf[], int startData, int lenData) throws SQLException {

        if (clobData == null)
            throw exceptions.getException(6009);

        // The last byte written, at position + lenData - 1, must fit in the fixed array.
        if (position + lenData - 1 > MAX_CLOB_SIZE) {
            String [] params = { String.valueOf(MAX_CLOB_SIZE) };
            throw exceptions.getException(DB2LocalMessages.MAXIMUM_CLOB_LENGTH_EXCEEDED, params);
        }
        System.arraycopy(buf, startData, clobData, (int) (position - 1), lenData);
        if(length == 0){
            length = position - 1 + lenData;
        }else{
            // Counts only the bytes past the old end. With length 10, position 8 and lenData 5: 5
            // - (10 - 7) = 2, so length becomes 12. A write that ends inside the data gives a
            // negative value and leaves length as it is.
            long written = lenData - (length - (position - 1));
            if(written >= 0){
                length += written;
            }
        }
        return lenData;
    }

    /**
     * Indicates that this clob supports searching.
     *
     * @return true
     */

    public boolean supportsSearch()
    {
        return true;
    }

    ////////////////////////////////////////////////////////////////
    //
    //  Search and replace methods go below.
    //
    ////////////////////////////////////////////////////////////////

    public long find(String pattern,long offset) throws SQLException {

        // Choose our search strategy.
        UtilSearchStrategy srchStrategy;
        // Patterns longer than 2 characters use Boyer-Moore; shorter ones use brute force.
        if (pattern.length() > 2) {
            srchStrategy = new UtilBoyerMooreSearchStrategy();
        }
        else {
            srchStrategy = new UtilBruteForceSearchStrategy();
        }

        // the search algorithm assumes and returns 0-based indexes, so scale by one.
        int matchLoc = -1;
        long longOffset = offset - 1;

        try {
            // Depending on the encoding, the getBytes() method of String can return us a whole sack
            // 'o jive.  So be sure to use ISO8859_1 to get the byte values that the Unicode standard expects.
            try {
                // Encodes the pattern with the same single-byte mapping used to store the data.
                byte[] bPattern = pattern.getBytes("ISO-8859-1"); //$NON-NLS-1$

                matchLoc = srchStrategy.find(clobData, bPattern, (int) longOffset);
            }
            catch (UnsupportedEncodingException ueEx) {
                // If this encoding fails, fall back to the platform default encoding and
                // hope that it's ISO8859 compatible.
                byte[] bPattern = pattern.getBytes();
                matchLoc = srchStrategy.find(clobData, bPattern, (int) longOffset);
            }
        }catch(UtilException e){
            throw new SQLException(e.getMessage());
        }
        //Handle the failed case, as well
        if(matchLoc == -1) return matchLoc; //if fail then don't increment

        // Okay, if we found a spot, our indexes are return in java-land.  To get back to
        // SQL land, be sure to add one to the match location.
        matchLoc += 1;

        return matchLoc;
    }
    public void truncate(long len) throws SQLException
    {
        // Zeroes the dropped bytes. A len at or above length clears nothing but still becomes the
        // new length.
        for(long i = len; i < length; i++){
            clobData[(int) i] = 0;
        }
        length = len;
    }

}
