/*
 * Supplies the Sybase connection properties with their defaults and allowed choices, and creates
 * the SybaseImplConnection that does the work. It also keeps what the server reported: its version
 * and page size. The setters and getters for these are package-private, so only code of this
 * package records or reads them.
 */
package macromedia.jdbc.sybase;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseConnectionProperties;
import macromedia.jdbc.base.BaseDriverPropertyInfos;
import macromedia.jdbc.base.BaseImplConnection;

/**
 * Sybase specific implementation of BaseConnection: its properties and what the server reported.
 */
public class SybaseConnection extends BaseConnection {

    private static String footprint = "$Revision:   1.0  $";

    /** The server's default character set, read once at the first login. */
    String serverDefaultCharSet;

    private int majorServerVersion;

    private int minorServerVersion;

    private int pageSize;

    /**
     * Each entry gives the name, description, default, the allowed choices (null for free text)
     * and a final flag that is true only for user and password.
     */
    protected void getImplPropertyInfo(BaseDriverPropertyInfos driverPropertyInfos) {
        driverPropertyInfos.put("databaseName", "Database to use; blank for the login's default", "", null, false);
        driverPropertyInfos.put("password", "Login Password", "", null, true);
        driverPropertyInfos.put("user", "User name", "", null, true);
        driverPropertyInfos.put("portNumber", "Port number", "5000", null, false);
        driverPropertyInfos.put("selectMethod", "cursor reads query results through server cursors",
                "direct", new String[] {"direct", "cursor"}, false);
        driverPropertyInfos.put("replyBufferSize", "Memory for a reply put aside, in bytes; 0 for the default", "0",
                null, false);
        driverPropertyInfos.put("longDataCacheSize", "Memory for each TEXT or IMAGE value, in bytes", "2097152",
                null, false);
    }

    /**
     * The properties are not passed on; the new SybaseImplConnection gets only this connection.
     */
    protected BaseImplConnection createImplConnection(BaseConnectionProperties connectProperties) {
        return new SybaseImplConnection(this);
    }

    void setServerVersion(int major, int minor) {
        majorServerVersion = major;
        minorServerVersion = minor;
    }

    /**
     * The server version as major.minor, such as 15.0.
     */
    double getServerVersion() {
        // Joins the two numbers as text, so major 15 and minor 0 give 15.0; before any version is
        // set both are 0 and the result is 0.0.
        return Double.parseDouble(majorServerVersion + "." + minorServerVersion);
    }

    int getPageSize() {
        return pageSize;
    }

    /**
     * The size is unboxed, so a null argument throws NullPointerException.
     */
    void setPageSize(Integer size) {
        pageSize = size.intValue();
    }
}
