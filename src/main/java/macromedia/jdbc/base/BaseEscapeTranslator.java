/*
 * Turns the text inside a JDBC escape into the SQL sent to the server. translateByBase picks the
 * rewrite by escape type. For calls, functions and date-time literals it parses the text into the
 * matching escape object and hands it to an overridable translate method. A subclass can therefore
 * change one kind without touching the rest.
 */
package macromedia.jdbc.base;

/**
 * Translates the JDBC escapes of SQL text. getTranslationNeeded tells, for each escape type,
 * whether the driver's subclass rewrites it (2) or the base rewrites it itself (1).
 */
public class BaseEscapeTranslator {

    private static String footprint = "$Revision:   1.0  $";

    public static final int TIME = 8193;

    public static final int DATE = 8194;

    public static final int TIMESTAMP = 8196;

    public static final int FUNCTION = 8200;

    public static final int OUTER_JOIN = 8208;

    public static final int CALL = 8209;

    public static final int LIKE_ESCAPE = 8210;

    public static final int RETURN_CALL = 8212;

    /** The statement the SQL belongs to; set before the text is translated. */
    public BaseImplStatement implStatement;

    public int getTranslationNeeded(int escapeType) {
        // Returns 1 for every type, so by default the base performs every rewrite itself.
        return 1;
    }

    public String translateFunctionEscape(BaseFunctionEscape functionEscape) {
        return functionEscape.getFunctionText();
    }

    public String translateTimestampEscape(BaseTimestampEscape timestampEscape) {
        // Builds a quoted literal from the parts present: the date as year-month-day, and the time
        // as hour:minutes:seconds with any fraction appended with no separator added. A space is
        // added only when both are present; with neither, the result is two quotes.
        StringBuffer literal = new StringBuffer("'");
        if (timestampEscape.getYear() != null) {
            literal.append(timestampEscape.getYear()).append('-').append(timestampEscape.getMonth()).append('-')
                    .append(timestampEscape.getDay());
        }
        if (timestampEscape.getYear() != null && timestampEscape.getHour() != null) {
            literal.append(' ');
        }
        if (timestampEscape.getHour() != null) {
            literal.append(timestampEscape.getHour()).append(':').append(timestampEscape.getMinutes()).append(':')
                    .append(timestampEscape.getSeconds());
            if (timestampEscape.getSecondsFraction() != null) {
                literal.append(timestampEscape.getSecondsFraction());
            }
        }
        return literal.append('\'').toString();
    }

    public String translateCallEscape(BaseCallEscape callEscape) {
        // An escape with no parameters still gets empty parentheses: CALL name().
        return "CALL " + callEscape.getProcedureName() + "(" + callEscape.getAllParameters() + ")";
    }

    /**
     * The rewrite the base does itself: the escape's keyword goes, and the text stays as written,
     * with ESCAPE and CALL as keywords where the escape had them.
     */
    protected String translateByBase(int escapeType, String text) {
        switch (escapeType) {
        case LIKE_ESCAPE:
            return "ESCAPE " + text;
        case RETURN_CALL:
            return "? = CALL " + text;
        case OUTER_JOIN:
            return text;
        case CALL:
            return translateCallEscape(new BaseCallEscape(text));
        case FUNCTION:
            return translateFunctionEscape(new BaseFunctionEscape(text));
        // TIME, DATE, TIMESTAMP and any type not listed above all reach the date-time literal
        // rewrite.
        default:
            return translateTimestampEscape(new BaseTimestampEscape(escapeType, text));
        }
    }
}
