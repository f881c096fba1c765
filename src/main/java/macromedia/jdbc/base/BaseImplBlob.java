/*
 * Declares the operations a driver's BLOB offers. Every default except supportsSearch and close
 * throws the error made by the exceptions passed in, so a subclass overrides only what its server
 * can do.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;

/**
 * The driver side of a BLOB. Positions are 1-based. A driver overrides what its BLOBs support;
 * the rest reports that it is not supported.
 */
public abstract class BaseImplBlob {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseExceptions exceptions;

    public BaseImplBlob(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public long getLength() throws SQLException {
        throw exceptions.getException(6011);
    }

    /**
     * Reads up to lenData bytes from position into buf at startData; returns the count, or -1 past
     * the end.
     */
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
        // False by default, matching find, whose default throws.
        return false;
    }

    public long find(byte[] pattern, long start) throws SQLException {
        throw exceptions.getException(6011);
    }

    /**
     * Does nothing by default, so closing a BLOB that holds nothing of its own never fails.
     */
    public void close() throws SQLException {
    }
}
