package macromedia.jdbcx.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import macromedia.jdbc.db2.DB2Connection;
import macromedia.jdbc.db2.DB2TestServer;

/**
 * Jobs X1-X4: the DB2 data source, its JNDI reference and factory, XA and the spy log.
 */
public class DB2DataSourceTest {

    /**
     * Each call returns a new instance, because tests change its settings (database name,
     * alternate id, spy attributes) and must not share them. The 20 dynamic sections are checked
     * again after the Reference round trip.
     */
    private static DB2DataSource dataSource() throws Exception {
        DB2DataSource ds = new DB2DataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(DB2TestServer.port());
        ds.setDatabaseName(DB2TestServer.DATABASE);
        ds.setUser("app");
        ds.setPassword("secret");
        ds.setDynamicSections(20);
        return ds;
    }

    /**
     * The format id is fixed and the global id is three bytes with id as the first, so Xids built
     * with different ids differ. The branch qualifier is branchLength zero bytes. Length 1 is used
     * for valid branches, while 0 and 65 give the lengths the resource must refuse.
     */
    private static Xid xid(final int id, final int branchLength) {
        return new Xid() {
            public int getFormatId() {
                return 4660;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[] {(byte) id, 2, 3};
            }

            public byte[] getBranchQualifier() {
                return new byte[branchLength];
            }
        };
    }

    /**
     * where is appended to the SQL as given, so "" counts every row. Try-with-resources closes the
     * result set and the connection, and with it the statement.
     */
    private static int count(String where) throws Exception {
        try (Connection connection = dataSource().getConnection();
                ResultSet rs = connection.createStatement().executeQuery("select count(*) from xawork " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void connectionsComeFromTheSettings() throws Exception {
        DB2DataSource ds = dataSource();
        ds.setAlternateID("APP");
        try (Connection connection = ds.getConnection()) {
            assertTrue(connection.createStatement().executeQuery("values 1").next());
        }
        // The user given here overrides the configured one for this connection only, as the
        // metadata user name shows.
        try (Connection connection = ds.getConnection("other", "pw")) {
            assertEquals("other", connection.getMetaData().getUserName());
        }
        // The same instance picks up the changed name on its next getConnection. fail() throws an
        // AssertionError, which the SQLException catch does not take, so a connection that
        // succeeds fails the test.
        ds.setDatabaseName("NO_SUCH_DATABASE");
        try {
            ds.getConnection().close();
            fail();
        } catch (SQLException e) {
            assertEquals(7015, e.getErrorCode());
        }
    }

    @Test
    public void referenceRebuildsTheDataSource() throws Exception {
        DB2DataSource ds = dataSource();
        // Each of these three is set away from the default seen on the bare Reference below, so a
        // property the Reference dropped would show as a wrong value in the copy.
        ds.setStripNewlines(false);
        ds.setWithHoldCursors(true);
        ds.setPackageName("REFPKG");
        Reference ref = ds.getReference();
        assertEquals(DB2DataSourceFactory.class.getName(), ref.getFactoryClassName());
        // The name, context and environment are all null, so the factory has to rebuild the data
        // source from the Reference alone.
        DB2DataSource copy = (DB2DataSource) new DB2DataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals("127.0.0.1", copy.getServerName());
        assertEquals(DB2TestServer.port(), copy.getPortNumber());
        assertEquals(DB2TestServer.DATABASE, copy.getDatabaseName());
        assertEquals("REFPKG", copy.getPackageName());
        assertFalse(copy.getStripNewlines());
        assertTrue(copy.getWithHoldCursors());
        assertEquals(20, copy.getDynamicSections());
        try (Connection connection = copy.getConnection()) {
            assertTrue(connection.createStatement().executeQuery("values 1").next());
        }

        // A Reference carrying only serverName shows what the factory fills in for absent
        // addresses: port 50000, stripNewlines true, withHoldCursors false and no package name.
        Reference bare = new Reference(DB2DataSource.class.getName(), DB2DataSourceFactory.class.getName(), null);
        bare.add(new StringRefAddr("serverName", "h"));
        DB2DataSource defaults = (DB2DataSource) new DB2DataSourceFactory().getObjectInstance(bare, null, null, null);
        assertEquals(50000, defaults.getPortNumber());
        assertTrue(defaults.getStripNewlines());
        assertFalse(defaults.getWithHoldCursors());
        assertNull(defaults.getPackageName());
    }

    @Test
    public void xaCommitsAndRollsBackGlobalWork() throws Exception {
        try (Connection connection = dataSource().getConnection()) {
            Statement statement = connection.createStatement();
            // Dropping first and ignoring the failure lets repeated runs start from an empty
            // table.
            try {
                statement.executeUpdate("drop table xawork");
            } catch (SQLException e) {
                // not there yet
            }
            statement.executeUpdate("create table xawork (id int)");
        }
        XAConnection xa = dataSource().getXAConnection("app", "pw");
        // Only the close events are collected. The assertion after handle.close() expects exactly
        // one.
        final List<ConnectionEvent> closed = new ArrayList<ConnectionEvent>();
        xa.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                closed.add(event);
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });
        Connection handle = xa.getConnection();
        // Work on the handle before any start runs outside a global transaction, and count sees
        // row 0 at once from another connection, so that local work is already committed.
        handle.createStatement().executeUpdate("insert into xawork values (0)");
        assertEquals(1, count(""));

        XAResource resource = xa.getXAResource();
        Xid twoPhase = xid(1, 1);
        resource.start(twoPhase, XAResource.TMNOFLAGS);
        handle.createStatement().executeUpdate("insert into xawork values (1)");
        resource.end(twoPhase, XAResource.TMSUCCESS);
        // The branch wrote a row, so prepare must vote XA_OK. The recovery scan, opened and closed
        // in one call, must then list this single in-doubt branch.
        assertEquals(XAResource.XA_OK, resource.prepare(twoPhase));
        Xid[] inDoubt = resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, inDoubt.length);
        // The returned Xid is a different object, so it is compared by its global id bytes.
        assertArrayEquals(twoPhase.getGlobalTransactionId(), inDoubt[0].getGlobalTransactionId());
        resource.commit(twoPhase, false);
        assertEquals(1, count("where id = 1"));

        Xid rolledBack = xid(2, 1);
        resource.start(rolledBack, XAResource.TMNOFLAGS);
        handle.createStatement().executeUpdate("insert into xawork values (2)");
        resource.end(rolledBack, XAResource.TMSUCCESS);
        // Rolling back straight after end, with no prepare, must discard row 2.
        resource.rollback(rolledBack);
        assertEquals(0, count("where id = 2"));

        Xid onePhase = xid(3, 1);
        resource.start(onePhase, XAResource.TMNOFLAGS);
        handle.createStatement().executeUpdate("insert into xawork values (3)");
        resource.end(onePhase, XAResource.TMSUCCESS);
        // onePhase true commits without the prepare step.
        resource.commit(onePhase, true);
        assertEquals(1, count("where id = 3"));

        try {
            // Id 9 was never started, so forget must report XAER_NOTA.
            resource.forget(xid(9, 1));
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        assertTrue(resource.isSameRM(dataSource().getXAConnection().getXAResource()));

        // Closing the logical handle must fire connectionClosed exactly once. xa.close() then
        // closes the physical connection.
        handle.close();
        assertEquals(1, closed.size());
        xa.close();
    }

    @Test
    public void xaResourceChecksXidsAndScanFlags() throws Exception {
        XAConnection xa = dataSource().getXAConnection();
        XAResource resource = xa.getXAResource();
        // Each of these must be refused by start with XAER_INVAL: a null Xid, an empty branch
        // qualifier and a 65-byte one.
        Xid[] invalid = {null, xid(1, 0), xid(1, 65)};
        for (Xid x : invalid) {
            try {
                resource.start(x, XAResource.TMNOFLAGS);
                fail();
            } catch (XAException e) {
                assertEquals(XAException.XAER_INVAL, e.errorCode);
            }
        }
        // TMENDRSCAN on its own returns an empty list the first time, yet the same flag is refused
        // in the loop below, so the resource keeps scan state between calls.
        assertEquals(0, resource.recover(XAResource.TMENDRSCAN).length);
        int[] refused = {XAResource.TMENDRSCAN, XAResource.TMSTARTRSCAN | XAResource.TMFAIL};
        for (int flags : refused) {
            try {
                resource.recover(flags);
                fail();
            } catch (XAException e) {
                assertEquals(XAException.XAER_INVAL, e.errorCode);
            }
        }
        // A scan opened with TMSTARTRSCAN is continued with TMNOFLAGS and closed with TMENDRSCAN.
        // With nothing prepared, each call yields an empty list.
        resource.recover(XAResource.TMSTARTRSCAN);
        assertEquals(0, resource.recover(XAResource.TMNOFLAGS).length);
        assertEquals(0, resource.recover(XAResource.TMENDRSCAN).length);

        DB2Connection real = xa.getConnection().unwrap(DB2Connection.class);
        XAConnection other = dataSource().getXAConnection();
        // Forcing serverType to 1 on the other connection's comm must make getXAResource refuse
        // with vendor code 6023. The connection under xa, whose resource was obtained earlier,
        // stays flagged as XA.
        other.getConnection().unwrap(DB2Connection.class).implCon.comm.serverType = 1;
        try {
            other.getXAResource();
            fail();
        } catch (SQLException e) {
            assertEquals(6023, e.getErrorCode());
        }
        assertTrue(real.implCon.isXAImplConn);
        other.close();
        xa.close();
    }

    @Test
    public void spyLogRecordsTheXAConnection() throws Exception {
        File log = File.createTempFile("spy", ".log");
        log.deleteOnExit();
        DB2DataSource ds = dataSource();
        // "log=" plus a path sends the spy output to that temp file, which is read only after
        // xa.close() so the close call is in it as well.
        ds.setSpyAttributes("log=" + log.getPath());
        // A password distinct from the rest of the test lets the last checks prove it is logged
        // only as asterisks.
        XAConnection xa = ds.getXAConnection("app", "topsecret");
        xa.getConnection().close();
        xa.close();
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log text is the assertion message, so a failure shows what was logged.
        assertTrue(text, text.contains("DataSource.getXAConnection(String user, String password)"));
        assertTrue(text.contains("user = app"));
        assertTrue(text.contains("password = ********"));
        assertFalse(text.contains("topsecret"));
        assertTrue(text.contains("XAConnection.getConnection()"));
        assertTrue(text.contains("XAConnection.close()"));
    }
}
