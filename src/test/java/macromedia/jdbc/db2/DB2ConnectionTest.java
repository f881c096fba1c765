/*
 * Drives the driver through DriverManager and a local test server. It covers registration and the
 * driver's printed information, property descriptions and defaults, login and metadata,
 * client-side credential checks, server error mapping and the licence check. connectError expects
 * a connection attempt to fail and returns the SQLException it raised.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Jobs C2, C3, C6, D1 and D14: the driver, its properties, login and errors.
 */
public class DB2ConnectionTest {

    private static SQLException connectError(String url, String user, String password) {
        try {
            DriverManager.getConnection(url, user, password).close();
        } catch (SQLException e) {
            return e;
        }
        fail("connected");
        // Unreachable because fail throws, but needed for the method to compile.
        return null;
    }

    @Test
    public void driverRegistersAndPrintsItsInformation() throws Exception {
        String url = DB2TestServer.url("");
        Driver driver = DriverManager.getDriver(url);
        assertTrue(driver instanceof DB2Driver);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured in a buffer, and the original
        // stream is restored in finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DB2Driver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("DB2 JDBC driver 3.5"));
        assertTrue(printed.toString().contains("packageName (default JDBCPKG)"));
    }

    @Test
    public void propertyInfoListsDescriptionsAndDefaults() throws Exception {
        // A value given in the URL replaces the default, as isolationLevel shows; collectionId
        // keeps its default because the URL does not set it.
        DriverPropertyInfo[] infos = new DB2Driver().getPropertyInfo("jdbc:db2://h:1;isolationLevel=RR", null);
        boolean sawIsolation = false;
        for (DriverPropertyInfo info : infos) {
            if (info.name.equals("collectionId")) {
                assertEquals("NULLID", info.value);
                assertEquals("Collection ID", info.description);
            }
            if (info.name.equals("isolationLevel")) {
                assertEquals("RR", info.value);
                sawIsolation = true;
            }
        }
        assertTrue(sawIsolation);
        // The count pins down the full property list, so adding or removing a property changes it.
        assertEquals(23, infos.length);
    }

    @Test
    public void loginRunsStatementsAndMetadataReportsTheServer() throws Exception {
        Connection connection = DB2TestServer.connect();
        DatabaseMetaData metaData = connection.getMetaData();
        // Product name and version come from the server, while driver name and version come from
        // the driver.
        assertEquals("Apache Derby", metaData.getDatabaseProductName());
        assertTrue(metaData.getDatabaseProductVersion().startsWith("CSS10"));
        assertEquals("DB2", metaData.getDriverName());
        assertEquals("3.5", metaData.getDriverVersion());
        assertEquals(DB2TestServer.url(""), metaData.getURL());
        assertEquals("app", metaData.getUserName());
        Statement statement = connection.createStatement();
        assertTrue(statement.execute("values 1"));
        statement.close();
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    public void credentialsAndDatabaseAreCheckedBeforeAnySocketOpens() throws Exception {
        // A port nothing listens on, so the last attempt gets as far as the socket and fails
        // there.
        int closedPort = DB2TestServer.freePort();
        String url = "jdbc:db2://127.0.0.1:" + closedPort + ";databaseName=X";
        // An empty user is refused with 7091 and an empty password with 7092, and a URL without
        // databaseName with 7083.
        SQLException e = connectError(url, "", "pw");
        assertEquals(7091, e.getErrorCode());
        assertEquals("The user name must not be empty.", e.getMessage());
        assertEquals(7092, connectError(url, "u", "").getErrorCode());
        assertEquals(7083, connectError("jdbc:db2://127.0.0.1:" + closedPort, "u", "pw").getErrorCode());
        e = connectError(url, "u", "pw");
        // Only once every check passes does the refused socket produce 6001, with SQLState 08001.
        assertEquals(6001, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
    }

    @Test
    public void serverErrorsCarryStateAndCode() throws Exception {
        try (Connection connection = DB2TestServer.connect(); Statement statement = connection.createStatement()) {
            try {
                statement.executeQuery("select * from no_such_table");
                fail();
            } catch (SQLException e) {
                assertEquals("42X05", e.getSQLState());
                // The server's SQLState passes through with -1 as the vendor code, and the message
                // names the table in upper case.
                assertEquals(-1, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_TABLE"));
            }
            // The statement stays usable after the error.
            assertTrue(statement.execute("values 1"));
        }
    }

    @Test
    public void licenceRefusesHostServers() throws Exception {
        DB2Connection connection = (DB2Connection) DB2TestServer.connect();
        try {
            // serverOS is set directly on the open connection so checkLicense can be tested
            // without another server: 8 is refused and 1 is accepted.
            connection.implCon.comm.serverOS = 8;
            try {
                connection.implCon.checkLicense();
                fail();
            } catch (SQLException e) {
                assertEquals(-923, e.getErrorCode());
                assertEquals("57015", e.getSQLState());
                assertEquals("This driver is not licensed for this database server.", e.getMessage());
            }
            connection.implCon.comm.serverOS = 1;
            connection.implCon.checkLicense();
        } finally {
            // Closed in finally so that a failed assertion does not leave the connection open.
            connection.close();
        }
    }
}
