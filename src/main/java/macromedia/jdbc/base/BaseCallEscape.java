/*
 * Splits the text of a call escape into the procedure name before the first '(' and the parameter
 * list between that '(' and the last ')'.
 */
package macromedia.jdbc.base;

/**
 * A {call name(parameters)} escape.
 */
public class BaseCallEscape {

    private static String footprint = "$Revision:   1.0  $";

    private String procedureName;

    private String allParameters;

    /**
     * @param callText the escape text after "call", such as "SCHEMA.PROC(?, ?)"
     */
    public BaseCallEscape(String callText) {
        String text = callText.trim();
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        procedureName = (open < 0 ? text : text.substring(0, open)).trim();
        // For "SCHEMA.PROC(?, ?)" this gives "SCHEMA.PROC" and "?, ?"; with no '(', or no ')'
        // after it, the list is empty.
        allParameters = (open < 0 || close < open) ? "" : text.substring(open + 1, close).trim();
    }

    /**
     * Each call returns a new buffer, so callers can edit it without changing the stored name.
     */
    public StringBuffer getProcedureName() {
        return new StringBuffer(procedureName);
    }

    public String getAllParameters() {
        return allParameters;
    }
}
