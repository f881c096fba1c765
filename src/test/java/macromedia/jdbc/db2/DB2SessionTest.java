/*
 * Exercises session behaviour of the driver against the Derby test server: batch update counts,
 * savepoints, which isolation levels are accepted, cancel without a token, package and section
 * attributes, the alternateID schema and server warnings on a result set. Two helpers back the
 * tests: connectError makes a connection attempt that must fail and returns its exception, and
 * count reads a row count through a fresh statement. Each test opens its own connections through
 * DB2TestServer, so tests share only the database and the tables they recreate.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.Test;

import macromedia.jdbc.base.BaseStatement;

/**
 * Jobs D5 (batches), D9, D10, D11, D12, D13 and C5: savepoints, isolation, cancel, packages and
 * sections, the alternate schema and server warnings.
 */
public class DB2SessionTest {

    /**
     * A successful connect is closed and then fails the test; fail throws, so the final return
     * only satisfies the compiler.
     */
    private static SQLException connectError(String attributes) throws Exception {
        try {
            DB2TestServer.connect(attributes).close();
        } catch (SQLException e) {
            return e;
        }
        fail("connected with " + attributes);
        return null;
    }

    /**
     * The table text is pasted into the SQL, so callers may append a where clause, as
     * batchesGiveACountPerSet does.
     */
    private static int count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("select count(*) from " + table)) {
            // count(*) always yields one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void batchesGiveACountPerSet() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table batch", "create table batch (id int, name varchar(10))");
            PreparedStatement insert = connection.prepareStatement("insert into batch values (?, ?)");
            for (int i = 0; i < 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "n" + i);
                insert.addBatch();
            }
            // One count per parameter set, since each insert adds one row.
            assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
            PreparedStatement update = connection.prepareStatement("update batch set name = ? where id >= ?");
            update.setString(1, "x");
            update.setInt(2, 1);
            update.addBatch();
            update.setString(1, "y");
            update.setInt(2, 0);
            update.addBatch();
            // Set one (x, id >= 1) touches ids 1 and 2, and set two (y, id >= 0) touches all
            // three, so the counts are per set: 2 and 3, not a running total.
            assertArrayEquals(new int[] {2, 3}, update.executeBatch());
            // All three rows hold the second set's value, so the sets ran in the order they were
            // added.
            assertEquals(3, count(connection, "batch where name = 'y'"));
        }
    }

    @Test
    public void savepointsRollBackAndRelease() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table marks", "create table marks (id int)");
            // Savepoints only live inside a transaction, so autocommit is switched off first.
            connection.setAutoCommit(false);
            Statement statement = connection.createStatement();
            statement.executeUpdate("insert into marks values (1)");
            Savepoint unnamed = connection.setSavepoint();
            statement.executeUpdate("insert into marks values (2)");
            // Undoes row 2 only; row 1 came before the savepoint and stays.
            connection.rollback(unnamed);
            Savepoint named = connection.setSavepoint("BEFORE_THREE");
            statement.executeUpdate("insert into marks values (3)");
            // Releasing a savepoint keeps its work, so row 3 stays.
            connection.releaseSavepoint(named);
            connection.commit();
            // Rows 1 and 3 survive the commit, giving 2.
            assertEquals(2, count(connection, "marks"));
            try {
                // The commit ended the savepoint, so rolling back to it must fail with the
                // driver's code 6018.
                connection.rollback(named);
                fail("the commit ended the savepoint");
            } catch (SQLException e) {
                assertEquals(6018, e.getErrorCode());
            }
            // Per the expected failure, setting MARK_B ends MARK_A on this server, so the rollback
            // to MARK_A is refused with SQLState 3B001.
            Savepoint first = connection.setSavepoint("MARK_A");
            connection.setSavepoint("MARK_B");
            try {
                connection.rollback(first);
                fail("a second savepoint releases the first on this server");
            } catch (SQLException e) {
                assertEquals("3B001", e.getSQLState());
            }
            // Ends the open transaction and restores autocommit before the connection closes.
            connection.rollback();
            connection.setAutoCommit(true);
        }
    }

    @Test
    public void savepointsAndTheAlternateSchemaFreeTheirSections() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            connection.setAutoCommit(false);
            // Twelve cycles of set, roll back and release; the query after the commit shows the
            // connection still has a section free for new work.
            for (int i = 0; i < 12; i++) {
                Savepoint savepoint = connection.setSavepoint("S" + i);
                connection.rollback(savepoint);
                connection.releaseSavepoint(savepoint);
            }
            connection.commit();
            assertTrue(connection.createStatement().executeQuery("values 1").next());
        }
        // Only two dynamic sections plus alternateID: the first query below is left open, so the
        // second fits only if setting the schema at connect holds no section.
        try (Connection connection = DB2TestServer.connect(";dynamicSections=2;alternateID=app")) {
            connection.setAutoCommit(false);
            connection.createStatement().executeQuery("values 1");
            assertTrue(connection.createStatement().executeQuery("values 2").next());
        }
    }

    @Test
    public void isolationIsCursorStabilityOnly() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // Read committed is the level reported by default, and setting it again is accepted.
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, connection.getTransactionIsolation());
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // Every other level is refused with code 7072 and a message that names the level's
            // number.
            int[] refused = {Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_REPEATABLE_READ,
                Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_NONE};
            for (int level : refused) {
                try {
                    connection.setTransactionIsolation(level);
                    fail();
                } catch (SQLException e) {
                    assertEquals(7072, e.getErrorCode());
                    assertTrue(e.getMessage().contains(String.valueOf(level)));
                }
            }
        }
        // The same code comes when isolationLevel is given at connect: RR is refused, while the
        // lowercase cs is accepted.
        assertEquals(7072, connectError(";isolationLevel=RR").getErrorCode());
        DB2TestServer.connect(";isolationLevel=cs").close();
    }

    @Test
    public void cancelIsNotSupportedWithoutAnInterruptToken() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // The connection holds no cancel token, and cancel fails with the driver's code 6011.
            assertNull(((DB2Connection) connection).implCon.cancelToken);
            try {
                connection.createStatement().cancel();
                fail();
            } catch (SQLException e) {
                assertEquals(6011, e.getErrorCode());
            }
        }
    }

    @Test
    public void packagesAndSections() throws Exception {
        // These package attributes together must still give a working connection.
        DB2TestServer.connect(";createDefaultPackage=true;grantExecute=false;replacePackage=true;packageName=TESTPKG").close();
        // Adding grantee to package creation makes the connect fail with SQLState 42Z60, and
        // dropDefaultPackage fails with 42X01.
        SQLException e = connectError(";createDefaultPackage=true;grantee=someone");
        assertEquals("42Z60", e.getSQLState());
        e = connectError(";dropDefaultPackage=true");
        assertEquals("42X01", e.getSQLState());

        // Two sections with autocommit off: the two open queries take both, and a third fails with
        // the driver's code 7070.
        try (Connection connection = DB2TestServer.connect(";dynamicSections=2")) {
            connection.setAutoCommit(false);
            Statement first = connection.createStatement();
            first.executeQuery("values 1");
            connection.createStatement().executeQuery("values 2");
            try {
                connection.createStatement().executeQuery("values 3");
                fail();
            } catch (SQLException e2) {
                assertEquals(7070, e2.getErrorCode());
            }
            // Closing the first statement and committing must give a section back, so the fourth
            // query runs.
            first.close();
            connection.commit();
            assertTrue(connection.createStatement().executeQuery("values 4").next());
        }
        try (Connection connection = DB2TestServer.connect(";withholdcursors=true")) {
            Statement statement = connection.createStatement();
            assertTrue(statement.executeQuery("values 1").next());
            // With withholdcursors=true the statement runs in package JDBCPKGB, read from the
            // implementation statement behind the JDBC one.
            assertEquals("JDBCPKGB", ((DB2ImplStatement) ((BaseStatement) statement).getImplStatement()).packageName);
        }
    }

    @Test
    public void alternateIdSetsTheSchema() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // A restrict drop only succeeds on an empty schema, so the table is dropped first;
            // failures of both drops are ignored on a fresh database.
            DB2TestServer.run(connection, "drop table other.placed", "drop schema other restrict", "create schema other");
        }
        try (Connection connection = DB2TestServer.connect(";alternateID=other")) {
            // The table name is unqualified, so it lands in the alternateID schema.
            DB2TestServer.run(connection, "create table placed (id int)");
            ResultSet rs = connection.createStatement().executeQuery("values current schema");
            assertTrue(rs.next());
            // Derby folds the unquoted other to upper case.
            assertEquals("OTHER", rs.getString(1));
        }
        try (Connection connection = DB2TestServer.connect()) {
            // A default connection finds the table as other.placed; the count of 0 shows it exists
            // there, because a missing table would make the query fail.
            assertEquals(0, count(connection, "other.placed"));
        }
    }

    @Test
    public void serverWarningsReachTheResultSet() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table warned", "create table warned (n int)",
                    "insert into warned values (1), (null)");
            // MAX over a column holding a null makes the server send warning SQLState 01003, which
            // must reach the result set.
            ResultSet rs = connection.createStatement().executeQuery("select max(n) from warned");
            assertTrue(rs.next());
            SQLWarning warning = rs.getWarnings();
            assertEquals("01003", warning.getSQLState());
            assertTrue(warning.getMessage(), warning.getMessage().contains("Null values were eliminated"));
            // The aggregate gives one row only.
            assertTrue(rs.next() == false);
            // clearWarnings empties the chain, so getWarnings returns null.
            rs.clearWarnings();
            assertNull(rs.getWarnings());
        }
    }
}
