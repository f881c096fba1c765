/*
 * Starts one Derby DRDA server for the whole test JVM, on a free port and with a fresh database
 * directory, and builds driver URLs and connections to it. port() does the lazy start, and url and
 * connect go through it, so the first connection made by any test starts the server and loads the
 * driver. run executes setup SQL and lets failing drops pass so that tests can recreate their
 * tables.
 */
package macromedia.jdbc.db2;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import stubs.DerbyLauncher;

/**
 * Starts the Derby DRDA server of the tests once, in this JVM, and opens connections to it.
 */
public final class DB2TestServer {

    public static final String DATABASE = "TESTDB";

    private static int port;

    private DB2TestServer() {
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which is read and then released by
        // closing the socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Synchronized so concurrent callers start the server once; port stays 0 until the start and
     * the driver load both succeed, so a failed start is tried again on the next call.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            int free = freePort();
            // The nanoTime suffix gives each run a new database directory under target.
            DerbyLauncher.start(free, new File("target/derby-" + System.nanoTime()).getPath(), DATABASE);
            // Loads the driver class so DriverManager can resolve the jdbc:db2 URLs.
            Class.forName("macromedia.jdbc.db2.DB2Driver");
            port = free;
        }
        return port;
    }

    static String url(String attributes) throws Exception {
        // Every URL asks for 20 dynamic sections unless the attributes, appended last and starting
        // with ";", give another value.
        return "jdbc:db2://127.0.0.1:" + port() + ";databaseName=" + DATABASE + ";dynamicSections=20" + attributes;
    }

    static Connection connect(String attributes) throws Exception {
        // User app, whose default schema in Derby is APP.
        return DriverManager.getConnection(url(attributes), "app", "app");
    }

    static Connection connect() throws Exception {
        return connect("");
    }

    /**
     * Runs the statements, ignoring a failing drop.
     */
    static void run(Connection connection, String... sql) throws SQLException {
        // One statement serves every SQL text; a failed drop leaves it usable for the next.
        try (Statement statement = connection.createStatement()) {
            for (String s : sql) {
                try {
                    statement.executeUpdate(s);
                } catch (SQLException e) {
                    // The prefix is lowercased, so DROP in any case is tolerated; any other
                    // failure propagates and skips the remaining statements.
                    if (!s.toLowerCase().startsWith("drop")) {
                        throw e;
                    }
                }
            }
        }
    }
}
