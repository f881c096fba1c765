/*
 * Gathers the string defaults that connection properties take when none is given: collection id,
 * package name, the two boolean property values, grantee, isolation level and version name.
 */
package macromedia.jdbc.db2.drda;

/**
 * Defaults of the DB2 connection properties.
 */
public final class DRDAConstants {

    private static String footprint = "$Revision:   1.0  $";

    public static final String DEFAULT_COLLECTION_ID_PROP = "NULLID";

    public static final String DEFAULT_PACKAGE_NAME = "JDBCPKG";

    public static final String DEFAULT_AFFIRMATIVE_PROP = "true";

    public static final String DEFAULT_NEGATIVE_PROP = "false";

    public static final String DEFAULT_GRANTEE_PROP = "PUBLIC";

    /** Cursor stability, the level setTransactionIsolation takes (READ_COMMITTED). */
    public static final String DEFAULT_ISOLATION_LEVEL_PROP = "CS";

    public static final String DEFAULT_VERNAME_PROP = "";

    /**
     * The private constructor keeps the class from being instantiated, so only its static
     * constants are used.
     */
    private DRDAConstants() {
    }
}
