package macromedia.jdbc.db2;

import macromedia.jdbc.base.BaseDriver;

/**
 * This is the Driver class for DB2.
 */
public class DB2Driver extends BaseDriver {

	private static String footprint = "$Revision:   3.0.2.0  $";

	// Static initialization to register us as a Driver

	static {
		// Loading this class registers one driver instance with BaseDriver, so loading it by name
		// is enough to make it available.
		BaseDriver.registerDriver(new DB2Driver());
	}


	/**
	 * Summary info for debugging
	 */
	public static void main(String[] args) {
		try {
			BaseDriver.dumpDriverInfo(new DB2Driver());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
}
