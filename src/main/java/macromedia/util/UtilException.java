/*
 * Carries a reason number and optional string arguments up through the utility layers.
 */
package macromedia.util;

/**
 * Checked exception used inside the driver layers. The reason is a message number that
 * BaseExceptions turns into the SQLException the application sees; the arguments are the
 * substitutions of that message.
 */
public class UtilException extends Exception {

    private static String footprint = "$Revision:   1.0  $";

    /** The data ran out before the requested bytes could be read. */
    public static final int END_OF_DATA = 1001;

    /** An I/O operation failed; the argument is the I/O error text. */
    public static final int IO_ERROR = 1002;

    /** A character conversion is not available; the argument is the character set. */
    public static final int UNSUPPORTED_CHARSET = 1003;

    /** A position lies outside the data; the argument is the position. */
    public static final int INVALID_POSITION = 1004;

    private int reason;

    private String[] arguments;

    public UtilException(int reason) {
        this(reason, null);
    }

    public UtilException(int reason, String[] arguments) {
        // The message is the first argument when there is one, else the reason as text: IO_ERROR
        // with {"Broken pipe"} reads Broken pipe, and END_OF_DATA alone reads 1001.
        super(arguments != null && arguments.length > 0 ? arguments[0] : String.valueOf(reason));
        this.reason = reason;
        this.arguments = arguments;
    }

    public int getReason() {
        return reason;
    }

    public String[] getArguments() {
        // Returns the array held by the exception, or null when none was given.
        return arguments;
    }
}
