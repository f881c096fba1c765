/*
 * Holds one static switch, off by default, that decides whether assert_ checks its condition; the
 * switch is shared by all callers.
 */
package macromedia.util;

/**
 * Debugging aid: assertions are checked only while debugging is switched on.
 */
public final class UtilDebug {

    private static String footprint = "$Revision:   1.0  $";

    private static boolean enabled = false;

    private UtilDebug() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Fails with the message when debugging is on and the condition does not hold.
     */
    public static void assert_(String message, boolean condition) {
        if (enabled && !condition) {
            // Named with an underscore because assert is a Java keyword.
            throw new IllegalStateException(message);
        }
    }
}
