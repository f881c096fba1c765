package macromedia.jdbcx.base;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseConnectionProperties;
import macromedia.jdbc.base.BaseDriver;

/**
 * BaseXADataSource extends the datasource object to provide support for
 * XA compliant database connections.
 */
public class BaseXADataSource extends BaseDataSource implements XADataSource
{
	/**
	 * CVS version for this class.
	 */
    private static String footprint = "$Revision:   3.2.2.0  $";

	/**
	 * Constructor - default
	 */
	public	BaseXADataSource() { }


	/**
	 * Retrieve a XA connection.
	 * @return an XA connection
	 * @exception SQLException when XA connection cannot be retrieved
	 */
	public XAConnection getXAConnection() throws SQLException
	{
		// The spy logger is created lazily on the first call, and only when spy attributes are
		// set. Later calls reuse it.
		if (spyLogger == null && spyAttributes != null)
			spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
		if (spyLogger != null)
			BaseLog.Println(spyLogger, "\nDataSource.getXAConnection()");

		BaseXAConnection result;
		try
		{
			// Setup the connection
			BaseConnection con = getBaseConnectionPreparedForXA();

			// Use the connection to create an XA connection
			result = new BaseXAConnection(this, con, exceptions);
		}
		catch (SQLException e)
		{
			// With spying on, the failure goes through the logger so it is logged before being
			// rethrown. Otherwise the original exception propagates unchanged.
			if (spyLogger != null)
				throw BaseLog.GetSqlException(spyLogger, e);

			throw e;
		}

		// Without a spy logger the caller gets the bare BaseXAConnection. With one, it gets a
		// wrapper that logs each call made on it.
		if (spyLogger == null)
			return result;

		XAConnection xaCon = BaseXALog.GetSpyXAConnection(result, spyLogger);
		BaseLog.Println(spyLogger, "OK (" + xaCon + ")");

		return xaCon;
	}


	/**
	 * Retrieve a XA connection.
	 * @param user - the user
	 * @param password - the password
	 * @return an XA connection
	 * @exception SQLException when XA connection cannot be retrieved
	 */
	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		if (spyLogger == null && spyAttributes != null)
			spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
		if (spyLogger != null)
		{
			BaseLog.Println(spyLogger,
							"\nDataSource.getXAConnection(String user, String password)");
			BaseLog.Println(spyLogger, "user = " + user);
			// The password is masked in the log, and only the user name is written out.
			BaseLog.Println(spyLogger, "password = ********");
		}

		BaseXAConnection result;
		try
		{
			// Setup the connection
			BaseConnection con = getBaseConnectionPreparedForXA(user, password);

			// Use the connection to create an XA connection
			result = new BaseXAConnection(this, con, exceptions);
		}
		catch (SQLException e)
		{
			if (spyLogger != null)
				throw BaseLog.GetSqlException(spyLogger, e);

			throw e;
		}

		if (spyLogger == null)
			return result;

		XAConnection xaCon = BaseXALog.GetSpyXAConnection(result, spyLogger);
		BaseLog.Println(spyLogger, "OK (" + xaCon + ")");

		return xaCon;
	}


	/**
	 * Create an implementation XAResource for this driver.
	 * @return implementation XAResource
	 */
	protected BaseImplXAResource createImplXAResource(BaseConnection con)
	{
		// The base class supplies no XA resource. Subclasses override this, and null means no
		// implementation resource applies to the connection.
		return null;
	}


	/**
	 * Private method - create the real connection.
	 * @return a BaseConnection, prepared for XA
	 * @exception SQLException when the connection cannot be created or opened
	 */
	private BaseConnection	getBaseConnectionPreparedForXA() throws SQLException
	{
		// Reset the exceptions array, the debug option, and then build/open
		// the connection - BaseConnection.open throws an exception if there
		// are any problems
		setupExceptionHandling();
		BaseConnection con = BaseClassUtilityX.getConnection(this);
		BaseConnectionProperties conProperties = getConnectionProperties(con);
		// Debug settings come from the same properties that are later passed to open, so they
		// match the connection being opened.
		debug = BaseDriver.setupDebugging(conProperties);

		// Prior to opening the connection, set the prepareForXA flag
		con.prepareForXA();
		con.open(conProperties, exceptions, debug);

		return con;
	}


	/**
	 * Private method - create the real connection.
	 * @param user - the user
	 * @param password - the password
	 * @return a BaseConnection, prepared for XA
	 * @exception SQLException when the connection cannot be created or opened
	 */
	private BaseConnection	getBaseConnectionPreparedForXA(String user, String password) throws SQLException
	{
		// Reset the exceptions array, the debug option, and then build/open
		// the connection - BaseConnection.open throws an exception if there
		// are any problems
		setupExceptionHandling();
		BaseConnection con = BaseClassUtilityX.getConnection(this);
		BaseConnectionProperties conProperties = getConnectionProperties(con);
		// The user and password given here override those from the data source for this connection
		// only. They are put before the debug setup and open so both see them.
		conProperties.put("user", user);
		conProperties.put("password", password);
		debug = BaseDriver.setupDebugging(conProperties);

		// Prior to opening the connection, set the prepareForXA flag
		con.prepareForXA();
		con.open(conProperties, exceptions, debug);

		return con;
    }

}
