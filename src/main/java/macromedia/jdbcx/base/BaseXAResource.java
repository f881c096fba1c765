package macromedia.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/*
 * BaseXAResource gets wrapped around an implementation-specific XA resource
 *     object.  It validates transaction ids, delegates the calls to the
 *     implementation resource and keeps the owning XA connection informed
 *     about whether it takes part in a global transaction.
 *
 *     Unless otherwise documented, all of the methods in this class are
 *     synchronized on the same real connection object.
 */
public class BaseXAResource implements XAResource
{
	/**
	 * CVS version for this class.
	 */
    private static String footprint = "$Revision:   3.1.1.0  $";

	/**
	 * Reference to the BaseXAConnection that owns this resource.
	 */
	private BaseXAConnection xaConnection;

	/**
	 * Underlying implementation XA resource - varies by driver.
	 */
	private BaseImplXAResource implXAResource;

	/**
	 * Whether the current recovery scan has ended.
	 */
	private boolean endScan;


	/**
	 * Constructor
 	 * @param xaCon - BaseXAConnection owner.
 	 * @param implXAResource - implementation XA resource.
	 */
	BaseXAResource(BaseXAConnection xaCon, BaseImplXAResource implXAResource)
	{
		this.xaConnection = xaCon;
		this.implXAResource = implXAResource;
		endScan = false;
	}


	/**
	 * Start an XA transaction.  This call is delegated to the real XA resource,
	 * which will return control when we are participating in a global transaction.
	 * @param xid - a transaction id
	 * @param flags - TMNOFLAGS, TMJOIN, TMRESUME
	 * @exception XAException for various error conditions
	 */
	public void start(Xid xid, int flags) throws XAException
	{
		// Locking the real connection keeps XA calls from different threads from interleaving on
		// the same physical connection.
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			// The global transaction flag is set only after the implementation start returns. If
			// start throws, the connection state is left as it was.
			implXAResource.start(xid, flags);
			xaConnection.setGlobalTransaction(true);
		}
	}


	/**
	 * End an XA transaction.  This call is delegated to the real XA resource,
	 * which will return control to us when the transaction is complete.
	 * @param xid - a transaction id
	 * @param flags - TMSUCCESS, TMSUSPEND, TMFAIL
	 * @exception XAException for various error conditions
	 */
	public void end(Xid xid, int flags) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.end(xid, flags);
			// The flag is cleared only after a successful end, whatever the flags, so TMSUSPEND
			// and TMFAIL clear it as TMSUCCESS does.
			xaConnection.setGlobalTransaction(false);
		}
	}


	/**
	 * Prepare an XA transaction.  This call is delegated to the real XA resource,
	 * which will return control to us when the prepare is complete.
	 * @param xid - a transaction id
	 * @return XA_READONLY or XA_OK
	 * @exception XAException for various error conditions
	 */
	public int prepare(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			return implXAResource.prepare(xid);
		}
	}


	/**
	 * Commit an XA transaction.  This call is delegated to the real XA resource,
	 * which will return control to us when the commit is complete.
	 * @param xid - a transaction id
	 * @param onePhase - use a one phase boolean
	 * @exception XAException for various error conditions
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.commit(xid, onePhase);
		}
	}


	/**
	 * Rollback an XA transaction.  This call is delegated to the real XA resource,
	 * which will return control to us when the rollback is complete.
	 * @param xid - a transaction id
	 * @exception XAException for various error conditions
	 */
	public void rollback(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.rollback(xid);
		}
	}


	/**
	 * Forget an XA transaction (currently heuristically completed).  This call is
	 * delegated to the real XA resource, which will allow the current
	 * transaction to be forgotten.
	 * @param xid - a transaction id
	 * @exception XAException for various error conditions
	 */
	public void forget(Xid xid) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			checkXid(xid);
			implXAResource.forget(xid);
		}
	}


	/**
	 * Recover information from the database server
	 * @param flags - TMSTARTRSCAN and TMENDRSCAN - specify current scan operation
	 * @return an Xid recovery array
	 * @exception XAException if this is a new scan and an outstanding
	 *				 scan was not yet completed
	 */
	public Xid[] recover(int flags) throws XAException
	{
		synchronized(xaConnection.realConnection)
		{
			// Only these two exact values start a scan: TMSTARTRSCAN alone or with TMENDRSCAN. Any
			// other bit mixed in falls through to XAER_INVAL.
			if (flags == TMSTARTRSCAN || flags == (TMSTARTRSCAN | TMENDRSCAN))
			{
				// Starting, so clear the end scan indicator
				endScan = false;

				// Call the real recover function
				Xid[] recoverList = implXAResource.recover(flags);

				// If the flags indicate that this is the end of the recovery
				// scan, set the end scan indicator
				if ((flags & TMENDRSCAN) != 0)
					endScan = true;

				return recoverList;
			}
			else
			if (flags == TMENDRSCAN || flags == TMNOFLAGS)
			{
				// Ending, but require that we were in a scan for this to be valid
				if (endScan)
					throw new XAException(XAException.XAER_INVAL);

				// Else, the recover list is empty
				Xid[] recoverList = new Xid[0];
				// TMENDRSCAN marks the scan ended, so a further TMENDRSCAN or TMNOFLAGS call fails
				// with XAER_INVAL until a new scan starts; TMNOFLAGS goes on with the scan.
				if (flags == TMENDRSCAN)
					endScan = true;
				return recoverList;
			}
		}

		// If we reach here, this is an unsupported flag combination
		throw new XAException(XAException.XAER_INVAL);
	}


	/**
	 * Set the transaction timeout for this resource.  This call is delegated
	 * to the real XA resource.
	 * @param timeout - the number of seconds
	 * @return true, if the timeout was accepted
	 * @exception XAException for various error conditions
	 */
	public boolean setTransactionTimeout(int timeout) throws XAException
	{
		// There is no Xid here, so the timeout calls only delegate under the lock.
		synchronized (xaConnection.realConnection)
		{
			return implXAResource.setTransactionTimeout(timeout);
		}
	}


	/**
	 *  Get the transaction timeout for this resource.  This call is delegated
	 * to the real XA resource.
	 * @return the number of seconds
	 * @exception XAException for various error conditions
	 */
	public int getTransactionTimeout() throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			return implXAResource.getTransactionTimeout();
		}
	}


	/*
	 * isSameRM - determines if two XA resource are managed by the
	 *            same resource manager.  If the two objects are not of type
	 *            BaseXAResource, then they are automatically not controlled by the
	 *            same resource manager.  If the two objects are of type
	 *            BaseXAResource, then compare the real XA resource objects to
	 *            determine if they are managed by the same resource manager.
	 */
	public boolean isSameRM(XAResource xar) throws XAException
	{
		synchronized (xaConnection.realConnection)
		{
			try
			{
				// A resource of another class makes the cast throw ClassCastException, which is
				// reported as a different resource manager.
				return implXAResource.isSameRM(((BaseXAResource)xar).implXAResource);
			}
			catch (ClassCastException e)
			{
				return false;
			}
		}
	}


	/**
	 * Check validity of transaction ID.
	 * @param xid - Xid to check
	 * @exception XAException for invalid xid
	 */
	private void checkXid(Xid xid) throws XAException
	{
		// Check the transaction xid
		if (xid == null)
		{
			// A null Xid is rejected before anything is delegated.
			throw new XAException(XAException.XAER_INVAL);
		}

		// The global id and the branch qualifier must each hold 1 to 64 bytes, the XA limit for
		// each part. Null, empty or longer arrays give XAER_INVAL.
		byte[] gtid = xid.getGlobalTransactionId();

		if ((gtid == null) || (gtid.length == 0) || (gtid.length > Xid.MAXGTRIDSIZE))
		{
			throw new XAException(XAException.XAER_INVAL);
		}

		// Check branch xid
		byte[] bid = xid.getBranchQualifier();
		if ((bid == null) || (bid.length == 0) || (bid.length > Xid.MAXBQUALSIZE))
		{
			throw new XAException(XAException.XAER_INVAL);
		}
	}

}
