/*
 * Carries out the XA calls of a DB2 connection by writing a DRDA sync control request on that
 * connection's own stream and reading the reply. Each public XA method picks a sync type and flags
 * and goes through syncControl, which turns transport failures and XA error returns into
 * XAException. The timeout set here is sent only with start, and recover reads the transaction ids
 * that the reply left in the request.
 */
package macromedia.jdbcx.db2;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.db2.DB2Connection;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.drda.DRDATransactionRequest;
import macromedia.jdbcx.base.BaseImplXAResource;

/**
 * XA on a DB2 connection opened with the XA manager: each call is a sync control (SYNCCTL) of
 * the DRDA XA manager on the connection itself.
 */
public class DB2ImplXAResource extends BaseImplXAResource {

    private static String footprint = "$Revision:   1.0  $";

    private static final int NEW_UNIT_OF_WORK = 0x09;

    private static final int END_UNIT_OF_WORK = 0x0b;

    private static final int PREPARE = 0x01;

    private static final int COMMITTED = 0x03;

    private static final int ROLLBACK = 0x04;

    private static final int FORGET = 0x06;

    private static final int IN_DOUBT = 0x0c;

    private DB2ImplConnection implConnection;

    private DRDATransactionRequest request;

    private int timeout;

    public DB2ImplXAResource(BaseConnection connection) {
        implConnection = ((DB2Connection) connection).implCon;
        // The request shares the connection's communication object, reader and writer, so a sync
        // control travels in line with the connection's other requests.
        request = new DRDATransactionRequest(implConnection, implConnection.comm, implConnection.dataReader,
                implConnection.dataWriter);
    }

    /**
     * Runs one sync control and returns its XA return value; an error value is thrown.
     */
    private int syncControl(int syncType, Xid xid, int flags, long seconds) throws XAException {
        try {
            request.writeSyncControl(syncType, xid, false, flags, seconds);
            request.submitRequest();
            request.processReply(implConnection.warnings);
        } catch (SQLException e) {
            // A failure to send or read the sync control is reported as a resource manager error,
            // with the SQLException kept as the cause.
            XAException failure = new XAException(XAException.XAER_RMERR);
            failure.initCause(e);
            throw failure;
        }
        // Only XA_OK and XA_RDONLY come back as results; any other return value is thrown as the
        // XAException error code, so prepare returns one of these two.
        if (request.xaReturnValue != XAResource.XA_OK && request.xaReturnValue != XAResource.XA_RDONLY) {
            throw new XAException(request.xaReturnValue);
        }
        return request.xaReturnValue;
    }

    public void start(Xid xid, int flags) throws XAException {
        // Only start sends the timeout, which stays zero until setTransactionTimeout is called.
        syncControl(NEW_UNIT_OF_WORK, xid, flags, timeout);
    }

    public void end(Xid xid, int flags) throws XAException {
        syncControl(END_UNIT_OF_WORK, xid, flags, 0);
    }

    public int prepare(Xid xid) throws XAException {
        return syncControl(PREPARE, xid, XAResource.TMNOFLAGS, 0);
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        // A one-phase commit uses the same sync type, with TMONEPHASE in the flags.
        syncControl(COMMITTED, xid, onePhase ? XAResource.TMONEPHASE : XAResource.TMNOFLAGS, 0);
    }

    public void rollback(Xid xid) throws XAException {
        syncControl(ROLLBACK, xid, XAResource.TMNOFLAGS, 0);
    }

    public void forget(Xid xid) throws XAException {
        syncControl(FORGET, xid, XAResource.TMNOFLAGS, 0);
    }

    public Xid[] recover(int flags) throws XAException {
        // No xid is sent; the matching ids come back in request.recoveredXids, each entry holding
        // the format id as an Integer, then the global transaction id and the branch qualifier as
        // byte arrays.
        syncControl(IN_DOUBT, null, flags, 0);
        Xid[] xids = new Xid[request.recoveredXids.size()];
        for (int i = 0; i < xids.length; i++) {
            final Object[] parts = request.recoveredXids.get(i);
            // The Xid returns those arrays themselves, not copies, so changes to them show
            // through.
            xids[i] = new Xid() {
                public int getFormatId() {
                    return ((Integer) parts[0]).intValue();
                }

                public byte[] getGlobalTransactionId() {
                    return (byte[]) parts[1];
                }

                public byte[] getBranchQualifier() {
                    return (byte[]) parts[2];
                }
            };
        }
        return xids;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Zero is accepted and stored like any other value, and the method always reports the
        // timeout as set.
        if (seconds < 0) {
            throw new XAException(XAException.XAER_INVAL);
        }
        timeout = seconds;
        return true;
    }

    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    /**
     * The same resource manager: a connection to the same database on the same server.
     */
    public boolean isSameRM(BaseImplXAResource other) throws XAException {
        if (!(other instanceof DB2ImplXAResource)) {
            return false;
        }
        DB2ImplConnection o = ((DB2ImplXAResource) other).implConnection;
        // Hosts are compared without regard to case and ports are compared as text, so the check
        // works whatever type port has; String.valueOf turns a null host into "null", so two null
        // hosts count as equal.
        return String.valueOf(o.host).equalsIgnoreCase(String.valueOf(implConnection.host))
                && String.valueOf(o.port).equals(String.valueOf(implConnection.port))
                && o.databaseName.equalsIgnoreCase(implConnection.databaseName);
    }

    /**
     * DB2ImplConnection does its own commits, and with autocommit on commits after each
     * statement, only while inGlobalTransaction is set; inside a global transaction the
     * transaction manager commits, so it is cleared.
     */
    protected void setGlobalTransaction(boolean inGlobalTransaction) {
        implConnection.inGlobalTransaction = !inGlobalTransaction;
    }
}
