/*
 * Gives every driver its java.sql.Driver behaviour, working from the concrete subclass's class
 * name. connect checks the URL and builds a property set from the descriptions of a freshly made
 * connection. It fills that set from the URL, then from the caller's Properties, and opens the
 * connection with it. getPropertyInfo takes the same steps without opening anything.
 */
package macromedia.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import macromedia.util.UtilDebug;

/**
 * The java.sql.Driver of every driver here. The driver's name comes from its class name, DB2
 * for DB2Driver; its URLs are jdbc:[merant:][macromedia_direct:]name://server:port;key=value...,
 * and its connection class is nameConnection in the same package.
 */
public abstract class BaseDriver implements Driver {

    private static String footprint = "$Revision:   1.0  $";

    public static final int MAJOR_VERSION = 3;

    public static final int MINOR_VERSION = 5;

    /**
     * Failure comes out as an unchecked IllegalStateException that carries only the SQLException's
     * message, so callers handle no checked exception.
     */
    public static void registerDriver(BaseDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Prints the driver's name, version and connection properties.
     */
    public static void dumpDriverInfo(BaseDriver driver) throws SQLException {
        System.out.println(driver.getDriverName() + " JDBC driver " + MAJOR_VERSION + "." + MINOR_VERSION
                + " (" + driver.getClass().getName() + ")");
        System.out.println("URL: jdbc:" + driver.getDriverName().toLowerCase() + "://server:port;property=value...");
        System.out.println("Connection properties:");
        // A fresh connection is made only for its property descriptions; the null argument makes
        // each printed value the description's default.
        DriverPropertyInfo[] infos = driver.createConnection().getPropertyInfos().getDriverPropertyInfo(null);
        for (int i = 0; i < infos.length; i++) {
            System.out.println("  " + infos[i].name + (infos[i].value == null ? "" : " (default " + infos[i].value + ")")
                    + ": " + infos[i].description);
        }
    }

    /**
     * Switches debugging assertions on when the debug property is true; returns whether they are.
     */
    public static boolean setupDebugging(BaseConnectionProperties props) {
        // Boolean.valueOf is true only for the text true, in any case, so a missing property or
        // any other value leaves debugging off.
        boolean debug = Boolean.valueOf(props.get("debug")).booleanValue();
        UtilDebug.setEnabled(debug);
        return debug;
    }

    public String getDriverName() {
        // Uses the runtime subclass's simple name, so DB2Driver gives DB2: nine characters less
        // the six of Driver. A name without that suffix is kept whole.
        String name = getClass().getSimpleName();
        return name.endsWith("Driver") ? name.substring(0, name.length() - 6) : name;
    }

    /**
     * A new, unopened connection of this driver.
     */
    protected BaseConnection createConnection() throws SQLException {
        // A subclass DB2Driver in package p loads p.DB2Connection, which needs a no-argument
        // constructor.
        String className = getClass().getPackage().getName() + "." + getDriverName() + "Connection";
        try {
            return (BaseConnection) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure becomes one SQLException with SQLState HY000 and the original as cause:
            // a missing class, a constructor that cannot be called, or a class that is not a
            // BaseConnection.
            throw new SQLException(e.toString(), "HY000", e);
        }
    }

    public boolean acceptsURL(String url) throws SQLException {
        // A null URL is rejected before parsing, and the parse gets no property set to fill.
        return url != null && new BaseURLParserConnectDrivers().parse(getDriverName(), url, null);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null rather than throwing lets DriverManager go on to other registered
        // drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnection connection = createConnection();
        BaseConnectionProperties props = new BaseConnectionProperties(connection.getPropertyInfos());
        BaseExceptions exceptions = new BaseExceptions(
                BaseMessages.forDriver(getClass().getPackage().getName(), getDriverName()));
        // The URL is parsed a second time, now into props. A failure here raises message 6025 with
        // the URL as argument and SQLState 08001.
        if (!new BaseURLParserConnectDrivers().parse(getDriverName(), url, props)) {
            throw exceptions.getException(6025, new String[] {url}, "08001");
        }
        // The caller's Properties are applied after the URL's. The url field is set before open is
        // called.
        props.putAll(info);
        connection.url = url;
        // setupDebugging runs as an argument, so the debug switch comes from the combined
        // properties before open starts.
        connection.open(props, exceptions, setupDebugging(props));
        return connection;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        BaseConnection connection = createConnection();
        BaseConnectionProperties props = new BaseConnectionProperties(connection.getPropertyInfos());
        // Unlike connect, the URL is optional here, and a failed parse is not an error.
        if (url != null) {
            new BaseURLParserConnectDrivers().parse(getDriverName(), url, props);
        }
        props.putAll(info);
        return props.getPropertyInfos().getDriverPropertyInfo(props);
    }

    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
