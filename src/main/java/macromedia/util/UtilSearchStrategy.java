/*
 * Abstract contract for byte-pattern search, so callers can swap the matching algorithm without
 * changing how they read the result.
 */
package macromedia.util;

/**
 * A way of finding a byte pattern in a byte array.
 */
public abstract class UtilSearchStrategy {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Returns the 0-based index of the first occurrence of pattern in data at or after start, or
     * -1 if there is none.
     */
    public abstract int find(byte[] data, byte[] pattern, int start) throws UtilException;
}
