/*
 * Parses the text of a function escape once, in the constructor. It stores a trimmed text, a
 * function type, the raw parameter text and the parameters split by BaseSQL.splitList; the getters
 * only read these.
 */
package macromedia.jdbc.base;

import java.util.Arrays;

/**
 * A {fn name(arguments)} escape. The function type is the position, from 0, of the name in the
 * alphabetical list of the ODBC scalar functions, or -1 for a name not in the list.
 */
public class BaseFunctionEscape {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * The index in this array is the function type, so inserting a name shifts the type of every
     * later name.
     */
    static final String[] FUNCTIONS = {"ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2", "BIT_LENGTH",
        "CEILING", "CHAR", "CHARACTER_LENGTH", "CHAR_LENGTH", "CONCAT", "CONVERT", "COS", "COT", "CURDATE",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME", "DAYOFMONTH",
        "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT", "FLOOR", "HOUR", "IFNULL",
        "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", "MOD", "MONTH",
        "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER", "QUARTER", "RADIANS", "RAND",
        "REPEAT", "REPLACE", "RIGHT", "ROUND", "RTRIM", "SECOND", "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT",
        "SUBSTRING", "TAN", "TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR"};

    private String functionText;

    private int functionType;

    private String allParameters;

    private String[] parameters;

    /**
     * @param functionText the escape text after "fn", such as "LEFT(a, 2)"
     */
    public BaseFunctionEscape(String functionText) {
        this.functionText = functionText.trim();
        int open = this.functionText.indexOf('(');
        String name = (open < 0 ? this.functionText : this.functionText.substring(0, open)).trim();
        // The name is trimmed and matched in upper case, so left and LEFT both give LEFT's type,
        // 34.
        functionType = Arrays.asList(FUNCTIONS).indexOf(name.toUpperCase());
        int close = this.functionText.lastIndexOf(')');
        // The parameters run from the first ( to the last ), so nested calls stay whole:
        // LEFT(f(x), 2) gives f(x), 2. No (, or a ) only before it, gives the empty text.
        allParameters = (open < 0 || close < open) ? "" : this.functionText.substring(open + 1, close).trim();
        parameters = BaseSQL.splitList(allParameters);
    }

    public int getFunctionType() {
        return functionType;
    }

    public String getFunctionText() {
        return functionText;
    }

    public String getAllParameters() {
        return allParameters;
    }

    /**
     * The parameter at the 1-based index, as written; null past the last one.
     */
    public String getParameter(int index) {
        return (index < 1 || index > parameters.length) ? null : parameters[index - 1];
    }
}
