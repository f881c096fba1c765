/*
 * Finds the first place at or after start where pattern occurs in data, or -1, skipping ahead by
 * the bad character rule.
 */
package macromedia.util;

/**
 * Boyer-Moore search with the bad character rule: the pattern is compared from its end, and on
 * a mismatch it is shifted so the mismatched byte lines up with its last place in the pattern.
 */
public class UtilBoyerMooreSearchStrategy extends UtilSearchStrategy {

    private static String footprint = "$Revision:   1.0  $";

    public int find(byte[] data, byte[] pattern, int start) throws UtilException {
        if (start < 0) {
            start = 0;
        }
        int m = pattern.length;
        if (m == 0) {
            return start <= data.length ? start : -1;
        }
        // last holds the last index of each byte value in the pattern, and -1 for a byte value
        // that is absent.
        int[] last = new int[256];
        java.util.Arrays.fill(last, -1);
        for (int i = 0; i < m; i++) {
            last[pattern[i] & 0xff] = i;
        }
        int i = start;
        while (i <= data.length - m) {
            int j = m - 1;
            while (j >= 0 && pattern[j] == data[i + j]) {
                j--;
            }
            if (j < 0) {
                return i;
            }
            // Example: pattern abc with a mismatch at j = 2 on x, which is absent, shifts by 2 -
            // (-1) = 3; if the byte occurs after j, the difference is negative and the shift
            // becomes 1.
            i += Math.max(1, j - last[data[i + j] & 0xff]);
        }
        return -1;
    }
}
