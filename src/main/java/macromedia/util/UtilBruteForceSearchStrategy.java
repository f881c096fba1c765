/*
 * Returns the first index at or after start where pattern matches data, or -1; a negative start
 * counts as 0.
 */
package macromedia.util;

/**
 * Compares the pattern at every position in turn; best for very short patterns.
 */
public class UtilBruteForceSearchStrategy extends UtilSearchStrategy {

    private static String footprint = "$Revision:   1.0  $";

    public int find(byte[] data, byte[] pattern, int start) throws UtilException {
        if (start < 0) {
            start = 0;
        }
        // An empty pattern matches at once, at start, provided start is not past the end of data.
        for (int i = start; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
