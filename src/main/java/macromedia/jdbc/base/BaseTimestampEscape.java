/*
 * Splits the quoted value of a JDBC date, time or timestamp escape into its text fields: the
 * constructor strips the quotes, picks the date part, the time part or both by escapeType, and
 * cuts each part on its separators. The getters only return what the constructor stored. The
 * fields are never checked to be digits or in range, so "2024-13-99" is accepted as it stands.
 */
package macromedia.jdbc.base;

/**
 * A {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} or {ts 'yyyy-mm-dd hh:mm:ss[.f...]'} escape, split into its
 * fields. Fields the escape does not have are null; the fraction keeps its leading dot.
 */
public class BaseTimestampEscape {

    private static String footprint = "$Revision:   1.0  $";

    private int escapeType;

    private String year;

    private String month;

    private String day;

    private String hour;

    private String minutes;

    private String seconds;

    private String secondsFraction;

    /**
     * @param escapeType BaseEscapeTranslator.DATE, TIME or TIMESTAMP
     * @param literal the quoted value, such as '2024-01-31'
     */
    public BaseTimestampEscape(int escapeType, String literal) throws IllegalArgumentException {
        this.escapeType = escapeType;
        String value = literal.trim();
        // The value must be at least two characters long and start and end with a single quote;
        // "''" passes and leaves an empty value, which then fails the part counts below.
        if (value.length() < 2 || value.charAt(0) != '\'' || value.charAt(value.length() - 1) != '\'') {
            throw new IllegalArgumentException(literal);
        }
        value = value.substring(1, value.length() - 1).trim();
        String date = null;
        String time = null;
        if (escapeType == BaseEscapeTranslator.DATE) {
            date = value;
        } else if (escapeType == BaseEscapeTranslator.TIME) {
            time = value;
        } else {
            // A timestamp is split at its first space, so '2024-01-31 10:20:30.5' gives the date
            // 2024-01-31 and the time 10:20:30.5; a value with no space is rejected.
            int space = value.indexOf(' ');
            if (space < 0) {
                throw new IllegalArgumentException(literal);
            }
            date = value.substring(0, space);
            time = value.substring(space + 1).trim();
        }
        if (date != null) {
            // String.split drops trailing empty strings, so "2024-01-" yields two parts and is
            // rejected just like "2024-01".
            String[] parts = date.split("-");
            if (parts.length != 3) {
                throw new IllegalArgumentException(literal);
            }
            year = parts[0];
            month = parts[1];
            day = parts[2];
        }
        if (time != null) {
            // Only the first dot starts the fraction: for 10:20:30.5 the fraction is ".5" and
            // 10:20:30 is what gets split on the colons.
            int dot = time.indexOf('.');
            if (dot >= 0) {
                secondsFraction = time.substring(dot);
                time = time.substring(0, dot);
            }
            String[] parts = time.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException(literal);
            }
            hour = parts[0];
            minutes = parts[1];
            seconds = parts[2];
        }
    }

    public int getEscapeType() {
        return escapeType;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getSeconds() {
        return seconds;
    }

    public String getSecondsFraction() {
        return secondsFraction;
    }
}
