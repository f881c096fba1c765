package macromedia.jdbcx.base;

import javax.sql.XAConnection;

import macromedia.jdbcspy.SpyLoggerForDataSource;
import macromedia.jdbcspy.SpyXAConnection;

/**
 * BaseXALog is the starting point for spying XA type instances
 */
class BaseXALog extends BaseLog
{
	private static final String footprint = "$Revision:   3.1.3.0  $";

	/**
	 * Wrap an XA connection in a spy XA connection that logs to the given logger.
	 * @param xaCon - the XA connection
	 * @param logger - the spy logger for the datasource
	 * @return the spy XA connection
	 */
	static XAConnection GetSpyXAConnection(XAConnection xaCon, Object logger)
	{
		// The logger must be a SpyLoggerForDataSource; any other type makes this cast throw
		// ClassCastException.
		return new SpyXAConnection(xaCon, (SpyLoggerForDataSource)logger);
	}

}
