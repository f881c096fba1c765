/*
 * Declares the operations a driver's CLOB offers, read and written as bytes in the encoding
 * getCharacterEncoding names. The other defaults throw, except supportsSearch and close.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;

/**
 * The driver side of a CLOB. The data is handled as bytes in the encoding getCharacterEncoding
 * names: 0 the connection's, 1 ISO 8859-1, one byte a character. Positions are 1-based.
 */
public abstract class BaseImplClob {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseExceptions exceptions;

    public BaseImplClob(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public long getLength() throws SQLException {
        throw exceptions.getException(6011);
    }

    public int getCharacterEncoding() {
        // 1 by default, so one byte is one character, and byte positions and lengths equal
        // character ones.
        return 1;
    }

    public int readData(byte[] buf, int startData, long position, int lenData) throws SQLException {
        throw exceptions.getException(6011);
    }

    public int writeData(long position, byte[] buf, int startData, int lenData) throws SQLException {
        throw exceptions.getException(6011);
    }

    public void truncate(long len) throws SQLException {
        throw exceptions.getException(6011);
    }

    public boolean supportsSearch() {
        return false;
    }

    /**
     * Unlike the BLOB's, the pattern here is a String.
     */
    public long find(String pattern, long start) throws SQLException {
        throw exceptions.getException(6011);
    }

    public void close() throws SQLException {
    }
}
