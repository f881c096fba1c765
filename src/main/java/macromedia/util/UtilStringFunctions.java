/*
 * Fills placeholders in a template from left to right with values from a list, with an option to
 * leave quoted text untouched.
 */
package macromedia.util;

/**
 * String helpers.
 */
public final class UtilStringFunctions {

    private static String footprint = "$Revision:   1.0  $";

    private UtilStringFunctions() {
    }

    /**
     * Appends the template to result, replacing each delimiter in turn by the next value.
     * replaceWith[0] is the delimiter and replaceWith[1..n] are the values; a delimiter left
     * without a value is copied as it is. With skipQuoted, delimiters inside single quotes are
     * copied unchanged.
     */
    public static void replaceStringDelimiters(String template, String[] replaceWith,
            StringBuffer result, boolean skipQuoted) {
        String delimiter = replaceWith[0];
        int next = 1;
        boolean inQuotes = false;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // The quote itself is still copied; it only toggles whether delimiters are matched.
            // For example, the template a ? '?' ? with delimiter ? and values 1 and 2 gives a 1
            // '?' 2.
            if (c == '\'' && skipQuoted) {
                inQuotes = !inQuotes;
            }
            if (!inQuotes && template.startsWith(delimiter, i) && next < replaceWith.length) {
                result.append(replaceWith[next++]);
                i += delimiter.length();
            } else {
                result.append(c);
                i++;
            }
        }
    }
}
