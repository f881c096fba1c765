/*
 * Drives the Sybase driver end to end over JDBC against stubs.SybaseServer. The server is started
 * once on a free port and shared by every test through a synchronized lazy connect. Each test
 * creates its own tables, dropping any left behind first, and then checks the results through
 * standard JDBC. The areas covered are plain and cursor queries, prepared parameters and streams,
 * transactions and savepoints, catalog and isolation changes, and cancellation. Two checks look
 * inside the driver: a cursor request's private fetch size, read by reflection, and a result set's
 * TDS communication object, read for its cancel count.
 */
package macromedia.jdbc.sybase.tds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

import macromedia.jdbc.base.BaseResultSet;
import macromedia.jdbc.sybase.SybaseDriver;
import macromedia.jdbc.sybase.SybaseImplResultSet;
import stubs.SybaseServer;

/**
 * Jobs S1-S7 and C2, C3 for Sybase, against the stand-in TDS 5.0 server.
 */
public class SybaseDriverTest {

    /**
     * Created at most once and never stopped, so tables outlive the test that made them; this is
     * why each test drops before it creates.
     */
    private static SybaseServer server;

    /**
     * synchronized covers the null check so that concurrent callers cannot start two servers. Port
     * 0 lets the system pick a free port, which getPort reports. Loading the driver class
     * registers it with DriverManager before the first getConnection. attributes is appended to
     * the URL as ;name=value pairs.
     */
    private static synchronized Connection connect(String attributes) throws Exception {
        if (server == null) {
            server = SybaseServer.start(0);
            Class.forName("macromedia.jdbc.sybase.SybaseDriver");
        }
        return DriverManager.getConnection("jdbc:sybase://127.0.0.1:" + server.getPort() + attributes, "sa", "pw");
    }

    /**
     * Runs the statements in order on one Statement. A failure stops the rest and propagates,
     * except for statements starting with "drop", whose failure on a table that doesn't exist yet
     * is ignored.
     */
    private static void run(Connection connection, String... sql) throws SQLException {
        Statement statement = connection.createStatement();
        for (String s : sql) {
            try {
                statement.executeUpdate(s);
            } catch (SQLException e) {
                if (!s.startsWith("drop")) {
                    throw e;
                }
            }
        }
        statement.close();
    }

    private static int count(Connection connection, String table) throws SQLException {
        // Assumes exactly one result row; the statement and result set are left open.
        ResultSet rs = connection.createStatement().executeQuery("select count(*) from " + table);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void driverConnectsAndDescribesItsProperties() throws Exception {
        Connection connection = connect("");
        // DriverManager resolves the jdbc:sybase: prefix to the registered SybaseDriver, whatever
        // host is named.
        assertTrue(DriverManager.getDriver("jdbc:sybase://h:1") instanceof SybaseDriver);
        boolean sawSelectMethod = false;
        // Called with null properties, so the reported values are defaults; selectMethod defaults
        // to direct.
        for (DriverPropertyInfo info : new SybaseDriver().getPropertyInfo("jdbc:sybase://h:1", null)) {
            if (info.name.equals("selectMethod")) {
                assertEquals("direct", info.value);
                sawSelectMethod = true;
            }
        }
        assertTrue(sawSelectMethod);
        // Without a databaseName attribute, the connection starts in master.
        assertEquals("master", connection.getCatalog());
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    public void executesAndQueriesTheCommonAndLongTypes() throws Exception {
        try (Connection connection = connect("")) {
            // The drop comes first so that a table left by an earlier run doesn't make create
            // fail.
            run(connection, "drop table kinds", "create table kinds (id int, name varchar(20), amount decimal(9,2), "
                    + "at datetime, flag bit, ratio float, doc text, pic image)");
            Statement statement = connection.createStatement();
            assertEquals(1, statement.executeUpdate("insert into kinds values (1, 'one', 12.5, '2024-01-02 03:04:05', "
                    + "1, 0.25, 'long text', X'0102')"));
            assertEquals(1, statement.executeUpdate("insert into kinds (id) values (2)"));
            // Both rows are updated, including the one with only id set, so the count is 2.
            assertEquals(2, statement.executeUpdate("update kinds set ratio = 1.5"));
            ResultSet rs = statement.executeQuery("select * from kinds order by id");
            assertTrue(rs.next());
            // Column labels are matched regardless of case, so NAME finds name.
            assertEquals("one", rs.getString("NAME"));
            // decimal(9,2) returns 12.5 with scale 2, and BigDecimal equality compares scale, so
            // the expected value is 12.50.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(4));
            assertTrue(rs.getBoolean(5));
            assertEquals(1.5, rs.getDouble(6), 0);
            assertEquals("long text", rs.getString(7));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(8));
            assertTrue(rs.next());
            // Row 2 has only id set, so every other column is SQL NULL: wasNull reports the last
            // read, and the null text column yields no reader.
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            assertNull(rs.getCharacterStream(7));
            assertFalse(rs.next());
            try {
                statement.executeQuery("select * from no_such_table");
                fail();
            } catch (SQLException e) {
                // 42S02 is the SQLState for a missing table; the message names the table in upper
                // case.
                assertEquals("42S02", e.getSQLState());
                assertTrue(e.getMessage().contains("NO_SUCH_TABLE"));
            }
        }
    }

    @Test
    public void longTextComesBackWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        // Forty ten-digit blocks give exactly 400 characters.
        while (text.length() < 400) {
            text.append("0123456789");
        }
        try (Connection connection = connect("")) {
            run(connection, "drop table texts", "create table texts (doc text)");
            PreparedStatement insert = connection.prepareStatement("insert into texts values (?)");
            insert.setString(1, text.toString());
            insert.executeUpdate();
            ResultSet rs = connection.createStatement().executeQuery("select doc from texts");
            assertTrue(rs.next());
            // All 400 characters come back through getString, with nothing cut off.
            assertEquals(text.toString(), rs.getString(1));
        }
    }

    @Test
    public void cursorsReadInFetchSizedSteps() throws Exception {
        // selectMethod=cursor makes queries read through server cursors instead of the direct
        // default.
        try (Connection connection = connect(";selectMethod=cursor")) {
            run(connection, "drop table steps", "create table steps (id int)",
                    "insert into steps values (1), (2), (3), (4), (5)");
            Statement statement = connection.createStatement();
            // With fetch size 2, the five rows take steps of 2, 2 and 1. expected ends at 6 once
            // all five values have matched in order.
            statement.setFetchSize(2);
            ResultSet rs = statement.executeQuery("select id from steps order by id");
            int expected = 1;
            while (rs.next()) {
                assertEquals(expected++, rs.getInt(1));
            }
            assertEquals(6, expected);
            // maxRows 3 caps the rows returned, though the table holds five.
            statement.setMaxRows(3);
            rs = statement.executeQuery("select id from steps order by id");
            int rows = 0;
            while (rs.next()) {
                rows++;
            }
            assertEquals(3, rows);
        }
        // Built with null arguments only to call setFetchSize; reflection then reads the private
        // fetchSize field that the call sets.
        SybaseTDSCursorRequest cursor = new SybaseTDSCursorRequest(null, null, null, "select 1");
        java.lang.reflect.Field size = SybaseTDSCursorRequest.class.getDeclaredField("fetchSize");
        size.setAccessible(true);
        // Each rule is the first argument, the second argument and the resulting size. Traced: 100
        // with 0 stays 100; 0 with 50 takes 50; 5000 with 200 is cut to 200; 0 with 0 falls back
        // to 1024; 10 with 300 stays 10, being the smaller.
        int[][] rules = {{100, 0, 100}, {0, 50, 50}, {5000, 200, 200}, {0, 0, 1024}, {10, 300, 10}};
        for (int[] rule : rules) {
            cursor.setFetchSize(rule[0], rule[1]);
            assertEquals(rule[2], size.getInt(cursor));
        }
    }

    @Test
    public void parametersAndStreams() throws Exception {
        try (Connection connection = connect("")) {
            run(connection, "drop table params", "create table params (id int, name varchar(20), amount decimal(9,2), "
                    + "doc text, pic image)");
            PreparedStatement insert = connection.prepareStatement("insert into params values (?, ?, ?, ?, ?)");
            insert.setInt(1, 1);
            // The apostrophe checks that the value survives quoting intact.
            insert.setString(2, "it's");
            insert.setBigDecimal(3, new BigDecimal("-3.75"));
            insert.setCharacterStream(4, new StringReader("characters"), 10);
            // 5000 bytes cycle through every byte value, because (byte) i wraps every 256.
            byte[] bytes = new byte[5000];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) i;
            }
            insert.setBinaryStream(5, new ByteArrayInputStream(bytes), bytes.length);
            assertEquals(1, insert.executeUpdate());
            // The same prepared statement is reused with every parameter set again, so no value
            // from the first row carries over.
            insert.setInt(1, 2);
            insert.setNull(2, Types.VARCHAR);
            insert.setNull(3, Types.DECIMAL);
            insert.setAsciiStream(4, new ByteArrayInputStream("ascii".getBytes()), 5);
            // A zero-length binary stream, not a null.
            insert.setBinaryStream(5, new ByteArrayInputStream(new byte[0]), 0);
            assertEquals(1, insert.executeUpdate());
            PreparedStatement query = connection.prepareStatement("select name, amount, doc, pic from params where id = ?");
            query.setInt(1, 1);
            ResultSet rs = query.executeQuery();
            assertTrue(rs.next());
            assertEquals("it's", rs.getString(1));
            assertEquals(new BigDecimal("-3.75"), rs.getBigDecimal(2));
            assertEquals("characters", rs.getString(3));
            // Column 4 of this select list is pic, and all 5000 bytes come back.
            assertArrayEquals(bytes, rs.getBytes(4));
            query.setInt(1, 2);
            rs = query.executeQuery();
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            assertEquals("ascii", rs.getString(3));
        }
    }

    @Test
    public void transactionsAndSavepoints() throws Exception {
        try (Connection connection = connect("")) {
            run(connection, "drop table tx", "create table tx (id int)");
            // With autocommit off: 1 is rolled back, 2 survives, 3 is undone by rolling back to
            // the savepoint, and commit keeps 2. Under JDBC, switching autocommit back on commits
            // the pending 4, so a second connection counts 2 rows.
            connection.setAutoCommit(false);
            Statement statement = connection.createStatement();
            statement.executeUpdate("insert into tx values (1)");
            connection.rollback();
            statement.executeUpdate("insert into tx values (2)");
            Savepoint savepoint = connection.setSavepoint("before_three");
            statement.executeUpdate("insert into tx values (3)");
            connection.rollback(savepoint);
            connection.commit();
            statement.executeUpdate("insert into tx values (4)");
            connection.setAutoCommit(true);
            try (Connection other = connect("")) {
                assertEquals(2, count(other, "tx"));
            }
            try {
                // A name holding a semicolon and spaces is not a valid identifier and is refused.
                connection.setSavepoint("x;drop table tx");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage().startsWith("Invalid identifier"));
            }
        }
    }

    @Test
    public void catalogAndIsolation() throws Exception {
        try (Connection connection = connect("")) {
            // Not a drop, so a failure here propagates and ends the test.
            run(connection, "create schema if not exists otherdb");
            connection.setCatalog("otherdb");
            assertEquals("otherdb", connection.getCatalog());
            // Square brackets around a name are accepted and stripped.
            connection.setCatalog("[master]");
            assertEquals("master", connection.getCatalog());
            // Names with a space, a stray quote or an unclosed bracket are each refused, with the
            // name echoed in the message.
            String[] refused = {"two words", "x'", "\"half", "[open"};
            for (String name : refused) {
                try {
                    connection.setCatalog(name);
                    fail(name);
                } catch (SQLException e) {
                    assertEquals("Invalid identifier: " + name, e.getMessage());
                }
            }
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
        // databaseName in the URL sets the starting catalog.
        try (Connection connection = connect(";databaseName=otherdb")) {
            assertEquals("otherdb", connection.getCatalog());
        }
        try {
            // The same identifier check applies to databaseName at connect time.
            connect(";databaseName=no such db").close();
            fail();
        } catch (SQLException e) {
            assertEquals("Invalid identifier: no such db", e.getMessage());
        }
    }

    @Test
    public void cancelIsAcknowledged() throws Exception {
        try (Connection connection = connect("")) {
            run(connection, "drop table many", "create table many (id int)");
            PreparedStatement insert = connection.prepareStatement("insert into many values (?)");
            // 50 rows, so the query still has rows left after the first when it is cancelled.
            for (int i = 0; i < 50; i++) {
                insert.setInt(1, i);
                insert.executeUpdate();
            }
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("select id from many");
            assertTrue(rs.next());
            // The driver's TDS communication object is reached through the base result set so the
            // cancel bookkeeping can be observed.
            SybaseTDSCommunication comm = ((SybaseImplResultSet) ((BaseResultSet) rs).getImplResultSet()).getTDSCommObject();
            statement.cancel();
            // The cancel stays counted until the next statement on the connection, which brings
            // the count back to 0.
            assertEquals(1, comm.cancelInfo.getCancelCount());
            rs.close();
            assertEquals(1, statement.executeUpdate("delete from many where id = 0"));
            assertEquals(0, comm.cancelInfo.getCancelCount());
        }
    }

    /**
     * The timeout fails the test instead of letting it hang if the connection never recovers from
     * the cancel.
     */
    @Test(timeout = 30000)
    public void aCancelLeavesTheConnectionToTheNextStatement() throws Exception {
        try (Connection connection = connect("")) {
            Statement statement = connection.createStatement();
            // 20000 rows from the server's system_range function; only the first is read before
            // cancelling.
            ResultSet rs = statement.executeQuery("select x from system_range(1, 20000)");
            assertTrue(rs.next());
            statement.cancel();
            // Gives the cancel time to take effect before the next statement goes out on the same
            // connection.
            Thread.sleep(200);
            assertTrue(connection.createStatement().executeQuery("select 1").next());
        }
    }

    @Test(timeout = 30000)
    public void aCancelStopsARunningQuery() throws Exception {
        try (Connection connection = connect("")) {
            Statement statement = connection.createStatement();
            // Cancels from another thread 300 ms after start, while executeQuery blocks the main
            // thread.
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    statement.cancel();
                } catch (Exception e) {
                    // the query then runs to its end and the test fails
                }
            });
            canceller.start();
            try {
                // A cross join of 10000 by 10000, 100 million row pairs, runs long enough for the
                // cancel to arrive.
                statement.executeQuery("select count(*) from system_range(1, 10000) a, system_range(1, 10000) b "
                        + "where a.x + b.x > 0");
                fail();
            } catch (SQLException e) {
                // 57014 is the SQLState for a statement cancelled on request.
                assertEquals("57014", e.getSQLState());
            }
            // The connection still serves a new statement after the cancelled one.
            assertTrue(connection.createStatement().executeQuery("select 1").next());
        }
    }
}
