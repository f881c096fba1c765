/*
 * Reads the java.specification.version property and returns it as a double.
 */
package macromedia.util;

/**
 * Reports the version of the running Java VM.
 */
public final class UtilJDKVersionChecker {

    private static String footprint = "$Revision:   1.0  $";

    private UtilJDKVersionChecker() {
    }

    /**
     * The specification version as a number: 1.3 for "1.3", 17 for "17".
     */
    public static double getJVMVersion() {
        String version = System.getProperty("java.specification.version", "0");
        try {
            // "1.8" gives 1.8 and "17" gives 17.0; a missing property or a value that is not a
            // number gives 0.
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
