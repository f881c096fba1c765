/*
 * Stores the login results that RPC parameter writing asks for: the TDS version and the collation
 * bytes through getters, and two public transliterators. The collation array is kept and handed
 * out as the same object, so callers share it and must not change it.
 */
package macromedia.jdbc.sqlserver.tds;

import macromedia.util.UtilException;
import macromedia.util.UtilTransliterator;

/**
 * What a SQL Server connection reported at login that its RPC parameters are written by: the TDS
 * version (2 and above carry collations and bigint), the server's collation, sent with every
 * character parameter at TDS version 2, and the character sets of its two kinds of character
 * data.
 */
public class TDSConnection {

    private static String footprint = "$Revision:   1.0  $";

    private int tdsVersion;

    private byte[] sqlCollation;

    /** NCHAR, NVARCHAR and NTEXT data: UCS-2, little-endian. */
    public UtilTransliterator unicodeTransliterator;

    /** CHAR, VARCHAR and TEXT data: the code page of the server's collation. */
    public UtilTransliterator nonUnicodeTransliterator;

    /**
     * @param sqlCollation the 5-byte collation the server reported
     * @param nonUnicodeTransliterator the character set of the collation's code page
     */
    public TDSConnection(int tdsVersion, byte[] sqlCollation, UtilTransliterator nonUnicodeTransliterator)
            throws UtilException {
        this.tdsVersion = tdsVersion;
        this.sqlCollation = sqlCollation;
        this.nonUnicodeTransliterator = nonUnicodeTransliterator;
        // A fresh UTF-16LE transliterator is made for each connection. It is the only call here
        // that can raise the declared UtilException.
        unicodeTransliterator = new UtilTransliterator("UTF-16LE");
    }

    public int getTDSVersion() {
        return tdsVersion;
    }

    public byte[] getSQLCollation() {
        return sqlCollation;
    }
}
