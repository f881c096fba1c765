/*
 * Two static helpers for byte arrays; the class cannot be instantiated.
 */
package macromedia.util;

/**
 * Byte array helpers.
 */
public final class UtilByteArray {

    private static String footprint = "$Revision:   1.0  $";

    private UtilByteArray() {
    }

    /**
     * Returns a new array of the given size with every byte set to fill.
     */
    public static byte[] allocate(int size, byte fill) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, fill);
        return bytes;
    }

    /**
     * Reverses the order of the bytes in place.
     */
    public static void reverse(byte[] bytes) {
        // Swaps bytes from both ends toward the middle: [1, 2, 3] becomes [3, 2, 1] with the
        // middle byte untouched, and empty and one-byte arrays are unchanged.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
