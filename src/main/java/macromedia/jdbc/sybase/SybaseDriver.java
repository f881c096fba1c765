/*
 * Registers a SybaseDriver instance with BaseDriver when the class is loaded; main prints the
 * driver's information and, on failure, prints only the exception's message.
 */
package macromedia.jdbc.sybase;

import macromedia.jdbc.base.BaseDriver;

/**
 * This is the Driver class for Sybase.
 */
public class SybaseDriver extends BaseDriver {

	private static String footprint = "$Revision:   1.0  $";

	// Static initialization to register us as a Driver

	static {
		BaseDriver.registerDriver(new SybaseDriver());
	}


	/**
	 * Summary info for debugging
	 */
	public static void main(String[] args) {
		try {
			BaseDriver.dumpDriverInfo(new SybaseDriver());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

}
