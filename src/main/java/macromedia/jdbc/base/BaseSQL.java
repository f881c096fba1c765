/*
 * Parses the SQL text of a statement once, in the constructor. If escape processing is on and a
 * translator is given, every brace-delimited JDBC escape is rewritten, innermost first, through
 * the translator. A bare CALL statement is treated as a call escape. The statement kind is then
 * fixed from the call escape or the first keyword, and '?' markers are counted outside literals,
 * quoted identifiers and comments. Every scan here shares skip so that quoted text and comments
 * are stepped over in one move. The later helpers do a light top-level parse of the translated
 * text to find a single FROM table and the select list entries.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The SQL text of a statement: its JDBC escapes translated, its kind (1 query, 2 other, 3 call)
 * and its parameter markers.
 */
public class BaseSQL {

    private static String footprint = "$Revision:   1.0  $";

    /** Option: leave escapes as they are written. */
    public static final int NO_ESCAPE_PROCESSING = 1;

    private String formatted;

    private int type;

    private int parameterCount;

    private char quotingChar;

    private BaseEscapeTranslator translator;

    private BaseExceptions exceptions;

    private boolean sawCallEscape;

    public BaseSQL(String sql, int options, char quotingChar, BaseEscapeTranslator translator,
            BaseExceptions exceptions) throws SQLException {
        this.quotingChar = quotingChar;
        this.translator = translator;
        this.exceptions = exceptions;
        // Escapes are translated only when the option bit is clear and a translator exists;
        // otherwise the text is kept exactly as given.
        boolean escapes = (options & NO_ESCAPE_PROCESSING) == 0 && translator != null;
        formatted = escapes ? translate(sql) : sql;
        // The keyword is taken after translation, so a query written entirely as an escape is
        // classified by what it turned into.
        String keyword = firstWord(formatted).toUpperCase();
        // A plain CALL is translated as the call escape written without its braces.
        if (escapes && !sawCallEscape && keyword.equals("CALL")) {
            formatted = translateEscape(formatted.trim());
        }
        // A call escape anywhere, even nested, makes the statement a call, ahead of the keyword
        // test.
        if (sawCallEscape) {
            type = 3;
        } else if (keyword.equals("SELECT") || keyword.equals("WITH") || keyword.equals("VALUES")) {
            type = 1;
        } else {
            type = 2;
        }
        // Stepping with skip keeps a '?' inside a literal or comment from counting: "SELECT '?'
        // FROM t WHERE a = ?" gives 1.
        for (int i = 0; i < formatted.length(); i = skip(formatted, i)) {
            if (formatted.charAt(i) == '?') {
                parameterCount++;
            }
        }
    }

    public String getFormatted() {
        return formatted;
    }

    /**
     * 1 for a query, 2 for any other statement, 3 for a procedure call.
     */
    public int getType() {
        return type;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    /**
     * Returns the index after the quoted literal, delimited identifier or comment starting at i,
     * or i + 1 when none starts there.
     */
    private int skip(String s, int i) {
        char c = s.charAt(i);
        if (c == quotingChar || c == '"') {
            // The literal ends at the next occurrence of the same character, and an unterminated
            // one runs to the end. A doubled quote such as 'it''s' still works: it is read as two
            // adjacent literals, 'it' and 's'.
            int j = s.indexOf(c, i + 1);
            return j < 0 ? s.length() : j + 1;
        }
        if (s.startsWith("--", i)) {
            // A line comment runs through its newline, or to the end when there is none.
            int j = s.indexOf('\n', i);
            return j < 0 ? s.length() : j + 1;
        }
        if (s.startsWith("/*", i)) {
            int j = s.indexOf("*/", i + 2);
            return j < 0 ? s.length() : j + 2;
        }
        return i + 1;
    }

    private String translate(String s) throws SQLException {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int next = skip(s, i);
            // Text that does not open an escape is copied in skip-sized chunks, so braces inside
            // literals and comments are copied as they are.
            if (s.charAt(i) != '{') {
                out.append(s, i, next);
                i = next;
                continue;
            }
            int depth = 0;
            int j = i;
            // Finds the matching close brace by counting depth, stepping with skip so that braces
            // in literals and comments do not count.
            while (j < s.length()) {
                char c = s.charAt(j);
                if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    break;
                }
                j = skip(s, j);
            }
            if (j >= s.length()) {
                // An escape whose braces never balance throws the exception for code 6005 with the
                // rest of the text from the open brace.
                throw exceptions.getException(6005, new String[] {s.substring(i)});
            }
            // The inner text is translated first, so nested escapes such as {fn ucase({fn
            // ltrim(x)})} are rewritten innermost first. The whole escape is then replaced by its
            // translation and scanning resumes after the close brace.
            out.append(translateEscape(translate(s.substring(i + 1, j)).trim()));
            i = j + 1;
        }
        return out.toString();
    }

    private String translateEscape(String escape) throws SQLException {
        String keyword = firstWord(escape).toLowerCase();
        // For a keyword escape, text is what follows the keyword, so "fn ucase(x)" gives keyword
        // "fn" and text "ucase(x)".
        String text = escape.substring(keyword.length()).trim();
        int escapeType;
        // A leading '?' must be followed by "=" and then the word call, or 6005 is thrown. For "?
        // = call p(?)", rest is "= call p(?)"; dropping the "=" and the four letters of call
        // leaves "p(?)".
        if (escape.startsWith("?")) {
            String rest = escape.substring(1).trim();
            if (!rest.startsWith("=") || !firstWord(rest.substring(1)).equalsIgnoreCase("call")) {
                throw exceptions.getException(6005, new String[] {escape});
            }
            escapeType = BaseEscapeTranslator.RETURN_CALL;
            text = rest.substring(1).trim().substring(4).trim();
            sawCallEscape = true;
        } else if (keyword.equals("fn")) {
            escapeType = BaseEscapeTranslator.FUNCTION;
        } else if (keyword.equals("d")) {
            escapeType = BaseEscapeTranslator.DATE;
        } else if (keyword.equals("t")) {
            escapeType = BaseEscapeTranslator.TIME;
        } else if (keyword.equals("ts")) {
            escapeType = BaseEscapeTranslator.TIMESTAMP;
        } else if (keyword.equals("call")) {
            escapeType = BaseEscapeTranslator.CALL;
            sawCallEscape = true;
        } else if (keyword.equals("oj")) {
            escapeType = BaseEscapeTranslator.OUTER_JOIN;
        } else if (keyword.equals("escape")) {
            escapeType = BaseEscapeTranslator.LIKE_ESCAPE;
        } else {
            throw exceptions.getException(6005, new String[] {escape});
        }
        try {
            // Unless the translator reports 2 for this escape kind, the raw text is handed to
            // translateByBase. Only for 2 is the text parsed into an escape object of the matching
            // kind.
            if (translator.getTranslationNeeded(escapeType) != 2) {
                return translator.translateByBase(escapeType, text);
            }
            switch (escapeType) {
            case BaseEscapeTranslator.FUNCTION:
                return translator.translateFunctionEscape(new BaseFunctionEscape(text));
            case BaseEscapeTranslator.CALL:
            case BaseEscapeTranslator.RETURN_CALL:
                return translator.translateCallEscape(new BaseCallEscape(text));
            case BaseEscapeTranslator.TIME:
            case BaseEscapeTranslator.DATE:
            case BaseEscapeTranslator.TIMESTAMP:
                return translator.translateTimestampEscape(new BaseTimestampEscape(escapeType, text));
            default:
                return translator.translateByBase(escapeType, text);
            }
        } catch (RuntimeException e) {
            throw exceptions.getException(6005, new String[] {escape});
        }
    }

    /**
     * The first word of the text, skipping spaces, opening parentheses and comments; letters,
     * digits and underscores only.
     */
    private String firstWord(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Leading parentheses are skipped so that "(SELECT ...)" still classifies as SELECT.
            if (Character.isWhitespace(c) || c == '(') {
                i++;
            } else if (s.startsWith("--", i) || s.startsWith("/*", i)) {
                i = skip(s, i);
            } else {
                break;
            }
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
            i++;
        }
        // Returns an empty string when the first non-skipped character is not a letter, digit or
        // underscore, for example '?' or '{'.
        return s.substring(start, i);
    }

    /**
     * Splits a comma separated list at the commas outside parentheses and quotes, trimming each
     * entry; an empty text gives no entries.
     */
    static String[] splitList(String text) {
        // For example "a, f(b, c), 'x,y'" gives "a", "f(b, c)" and "'x,y'". Each single quote
        // toggles quoting, so a doubled quote inside a literal toggles twice and leaves the state
        // as it was.
        ArrayList<String> items = new ArrayList<String>();
        if (text.trim().length() == 0) {
            return new String[0];
        }
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(text.substring(start).trim());
        return items.toArray(new String[items.size()]);
    }

    /**
     * The index of the keyword at the top level of the text (outside parentheses, quotes and
     * comments), as a whole word, from index from; -1 if it is not there.
     */
    private int findKeyword(String s, String keyword, int from) {
        int depth = 0;
        // The scan steps with skip, so keywords inside literals, quoted identifiers and comments
        // are never matched.
        for (int i = from; i < s.length(); i = skip(s, i)) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && s.regionMatches(true, i, keyword, 0, keyword.length())
                    && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))
                    && (i + keyword.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + keyword.length())))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For a query over exactly one table, the table name as written (schema.table if qualified);
     * otherwise null.
     */
    public String getSingleTableFromSpecification() {
        // Only queries (type 1) are considered.
        if (type != 1) {
            return null;
        }
        int from = findKeyword(formatted, "FROM", 0);
        if (from < 0) {
            return null;
        }
        int end = formatted.length();
        String[] terminators = {"WHERE", "GROUP", "ORDER", "HAVING", "UNION", "FETCH", "FOR", "EXCEPT", "INTERSECT"};
        for (int k = 0; k < terminators.length; k++) {
            // The text between FROM and the earliest of these clause keywords is the table list.
            int at = findKeyword(formatted, terminators[k], from + 4);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        String tables = formatted.substring(from + 4, end).trim();
        // A comma, a parenthesis or a JOIN means more than one table or a derived table, so no
        // single table is reported.
        if (tables.length() == 0 || tables.indexOf(',') >= 0 || tables.indexOf('(') >= 0
                || findKeyword(tables, "JOIN", 0) >= 0) {
            return null;
        }
        // Only the first whitespace-separated token is kept, which drops an alias: "SELECT a FROM
        // s.t x WHERE a = 1" gives "s.t".
        return tables.split("\\s+")[0];
    }

    private String[] selectList() {
        int select = findKeyword(formatted, "SELECT", 0);
        int from = findKeyword(formatted, "FROM", 0);
        if (select < 0) {
            return new String[0];
        }
        // The list runs from after the six letters of SELECT to the top-level FROM, or to the end
        // when there is none. A leading "DISTINCT " is dropped, so "SELECT DISTINCT a, b FROM t"
        // gives "a" and "b".
        String list = formatted.substring(select + 6, from < 0 ? formatted.length() : from).trim();
        if (list.regionMatches(true, 0, "DISTINCT ", 0, 9)) {
            list = list.substring(9);
        }
        return splitList(list);
    }

    public int getSelectColumnSpecificationCount() {
        return selectList().length;
    }

    /**
     * The text of the select list entry at the 0-based index, as the single element of a vector.
     */
    public Vector getSelectColumnSpecification(int index) {
        // The select list is parsed again on each call. An index outside 0 to count - 1 throws
        // ArrayIndexOutOfBoundsException.
        Vector<String> spec = new Vector<String>();
        spec.addElement(selectList()[index]);
        return spec;
    }
}
