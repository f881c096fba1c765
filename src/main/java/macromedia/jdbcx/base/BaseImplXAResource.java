package macromedia.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The driver side of an XA resource, which BaseXAResource checks the calls for and delegates to.
 */
public abstract class BaseImplXAResource {

    private static String footprint = "$Revision:   1.0  $";

    public abstract void start(Xid xid, int flags) throws XAException;

    public abstract void end(Xid xid, int flags) throws XAException;

    public abstract int prepare(Xid xid) throws XAException;

    public abstract void commit(Xid xid, boolean onePhase) throws XAException;

    public abstract void rollback(Xid xid) throws XAException;

    public abstract void forget(Xid xid) throws XAException;

    public abstract Xid[] recover(int flags) throws XAException;

    public abstract boolean setTransactionTimeout(int seconds) throws XAException;

    public abstract int getTransactionTimeout() throws XAException;

    public abstract boolean isSameRM(BaseImplXAResource other) throws XAException;

    /**
     * Tells the driver's connection whether it takes part in a global transaction now.
     */
    protected abstract void setGlobalTransaction(boolean inGlobalTransaction);
}
