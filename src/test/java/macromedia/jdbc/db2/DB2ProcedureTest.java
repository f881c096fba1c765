/*
 * Checks that the driver's callable statements run Java stored procedures on the Derby test
 * server. It covers OUT and INOUT values coming back, walking several dynamic result sets with
 * getMoreResults, and a reused call giving fresh results. It also checks that statement handles
 * are freed over many calls, that getProcedureColumns describes the parameters, and that bad calls
 * fail with the driver's error codes. The static methods are the procedure bodies, and
 * createProcedures registers them once by class name before any test. Each test then opens its own
 * connection through DB2TestServer.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs D6 and D14: procedures with IN, OUT and INOUT parameters and result sets, and the
 * parameter descriptions of DatabaseMetaData.getProcedureColumns.
 */
public class DB2ProcedureTest {

    /** The body of procedure ADDONE, run by Derby. */
    public static void addOne(int in, int[] out, int[] inOut) {
        // Derby passes each OUT and INOUT parameter as a one-element array, and writing element 0
        // is how the value returns; with in 41 this gives 42.
        out[0] = in + 1;
        // INOUT reads the value the caller bound and returns it doubled, so one call shows both
        // that the input arrived and that an output left; 5 becomes 10.
        inOut[0] = inOut[0] * 2;
    }

    /** The body of procedure TWOSETS, run by Derby. */
    public static void twoSets(int n, ResultSet[] first, ResultSet[] second) throws SQLException {
        // The default connection is the session that made the CALL, so these queries run inside
        // it; the procedure is declared reads sql data, which allows that.
        Connection connection = DriverManager.getConnection("jdbc:default:connection");
        // Each ResultSet left in element 0 of an array parameter becomes one dynamic result set of
        // the call, returned in parameter order; this first one has the two rows (1, 'a') and (2,
        // 'b').
        first[0] = connection.createStatement().executeQuery("values (1, 'a'), (2, 'b')");
        // The second set echoes n in one row, so a test can tell the results of two executions
        // apart.
        second[0] = connection.prepareStatement("values " + n).executeQuery();
    }

    /**
     * Runs once before all tests; the drops come first so a database that kept the procedures can
     * recreate them, and run ignores the drops failing on a fresh database.
     */
    @BeforeClass
    public static void createProcedures() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // The external names are built from the class name so Derby calls these static
            // methods; dynamic result sets 2 matches the two array parameters of twoSets.
            DB2TestServer.run(connection, "drop procedure addone", "drop procedure twosets",
                    "create procedure addone(in a int, out b int, inout c int) parameter style java language java "
                            + "no sql external name '" + DB2ProcedureTest.class.getName() + ".addOne'",
                    "create procedure twosets(in n int) parameter style java language java reads sql data "
                            + "dynamic result sets 2 external name '" + DB2ProcedureTest.class.getName() + ".twoSets'");
        }
    }

    @Test
    public void outputParametersAndResultSets() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // Parameter 3 is both bound and registered, which is what makes it INOUT for the
            // driver.
            CallableStatement call = connection.prepareCall("{call addone(?, ?, ?)}");
            call.setInt(1, 41);
            call.registerOutParameter(2, Types.INTEGER);
            call.setInt(3, 5);
            call.registerOutParameter(3, Types.INTEGER);
            call.execute();
            // 41 + 1 from the OUT parameter, and 5 * 2 from the INOUT one.
            assertEquals(42, call.getInt(2));
            assertEquals(10, call.getInt(3));
            // Executing again with new inputs checks that outputs are read afresh and not kept
            // from the first run: 1 + 1 = 2 and 7 * 2 = 14; the OUT registrations carry over.
            call.setInt(1, 1);
            call.setInt(3, 7);
            call.execute();
            assertEquals(2, call.getInt(2));
            assertEquals(14, call.getInt(3));
            call.close();

            call = connection.prepareCall("{call twosets(?)}");
            call.setInt(1, 7);
            // execute returns true because the first result of the call is a result set, not an
            // update count.
            assertTrue(call.execute());
            ResultSet rs = call.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals("b", rs.getString(2));
            // The first set has exactly two rows.
            assertFalse(rs.next());
            // getMoreResults moves to the second set; true means another result set follows.
            assertTrue(call.getMoreResults());
            rs = call.getResultSet();
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertFalse(call.getMoreResults());
            // getMoreResults false together with an update count of -1 is the JDBC sign that no
            // results are left.
            assertEquals(-1, call.getUpdateCount());
            call.close();
        }
    }

    @Test
    public void aSecondExecutionGivesEveryResultSetAgain() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            CallableStatement call = connection.prepareCall("{call twosets(?)}");
            // n runs 1 then 2; the second set must show the new n, so the driver has to drop the
            // sets of the first execution and read the new ones.
            for (int n = 1; n <= 2; n++) {
                call.setInt(1, n);
                assertTrue(call.execute());
                ResultSet rs = call.getResultSet();
                assertTrue(rs.next());
                assertEquals("a", rs.getString(2));
                assertTrue(call.getMoreResults());
                rs = call.getResultSet();
                assertTrue(rs.next());
                assertEquals(n, rs.getInt(1));
                assertFalse(call.getMoreResults());
            }
            call.close();
        }
    }

    @Test
    public void plainCallsAndProcedureColumnsFreeTheirStatements() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // 21 rounds, one more than the 20 dynamic sections the test URL asks for, so a call or
            // metadata query that kept its statement open would run the connection out before the
            // loop ends.
            for (int i = 0; i < 21; i++) {
                // The plain CALL form, without the escape braces, must work too.
                CallableStatement call = connection.prepareCall("call addone(?, ?, ?)");
                call.setInt(1, i);
                call.registerOutParameter(2, Types.INTEGER);
                call.setInt(3, i);
                call.registerOutParameter(3, Types.INTEGER);
                call.execute();
                assertEquals(i + 1, call.getInt(2));
                call.close();
                // getProcedureColumns runs its own query on the server; closing its result set is
                // what must free it.
                connection.getMetaData().getProcedureColumns(null, "APP", "ADDONE", "%").close();
            }
        }
    }

    @Test
    public void procedureColumnsDescribeTheParameters() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Schema APP matches the user app; Derby stores unquoted names in upper case, hence
            // ADDONE, and "%" matches every parameter.
            ResultSet rs = metaData.getProcedureColumns(null, "APP", "ADDONE", "%");
            // The expected modes in declaration order of a, b and c.
            int[] modes = {DatabaseMetaData.procedureColumnIn, DatabaseMetaData.procedureColumnOut,
                DatabaseMetaData.procedureColumnInOut};
            for (int i = 0; i < modes.length; i++) {
                assertTrue(rs.next());
                // Column 4 is the parameter name: 'A' + 0 gives "A", then "B" and "C"; columns 5,
                // 6 and 7 are the mode, the JDBC type and the type name.
                assertEquals(String.valueOf((char) ('A' + i)), rs.getString(4));
                assertEquals(modes[i], rs.getInt(5));
                assertEquals(Types.INTEGER, rs.getInt(6));
                assertEquals("INTEGER", rs.getString(7));
            }
            // Exactly three rows, with no extra row for a return value.
            assertFalse(rs.next());
            rs.close();
        }
    }

    @Test
    public void moreMarkersThanCatalogRowsIsRefused() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // Four markers for a three-parameter procedure; every marker is bound so that only the
            // count mismatch can make the call fail, with the driver's code 7074.
            CallableStatement call = connection.prepareCall("{call addone(?, ?, ?, ?)}");
            for (int i = 1; i <= 4; i++) {
                call.setInt(i, i);
            }
            try {
                call.execute();
                fail();
            } catch (SQLException e) {
                assertEquals(7074, e.getErrorCode());
            }
            // A procedure missing from the catalog fails with a different code, -10013.
            call = connection.prepareCall("{call nosuchproc(?)}");
            call.setInt(1, 1);
            try {
                call.execute();
                fail();
            } catch (SQLException e) {
                assertEquals(-10013, e.getErrorCode());
            }
        }
    }
}
