/*
 * Reports a fixed edition: getConnectionType always answers CONNECT_TO_UDB and never
 * CONNECT_TO_MVS, whatever server is connected.
 */
package macromedia.jdbc.db2;

/**
 * The edition of this build of the DB2 driver, which DB2ImplConnection.checkLicense holds
 * against the server it connects to. This build is licensed for DB2 for Linux, Unix and Windows
 * (UDB).
 */
public class DB2License {

    private static String footprint = "$Revision:   1.0  $";

    /** Licensed for DB2 for Linux, Unix and Windows. */
    public static final int CONNECT_TO_UDB = 1;

    /** Licensed for DB2 for z/OS and iSeries. */
    public static final int CONNECT_TO_MVS = 2;

    public int getConnectionType() {
        return CONNECT_TO_UDB;
    }
}
