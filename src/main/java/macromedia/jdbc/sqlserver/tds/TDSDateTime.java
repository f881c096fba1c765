/*
 * Converts a Timestamp into SQL Server's datetime form and checks its year range. Both methods
 * read the timestamp through toLocalDateTime, so the default time zone decides the date and time.
 * validateTimestamp checks only the year against the type's span, and toDaysFraction does the
 * arithmetic.
 */
package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import macromedia.jdbc.base.BaseExceptions;

/**
 * SQL Server's datetime: the days since January 1, 1900 and the time of day in 1/300 seconds,
 * from January 1, 1753 to December 31, 9999.
 */
public class TDSDateTime {

    private static String footprint = "$Revision:   1.0  $";

    private static final LocalDate BASE_DATE = LocalDate.of(1900, 1, 1);

    private static final long FRACTIONS_PER_DAY = 300L * 24 * 60 * 60;

    /**
     * The days and the fraction of the day, rounded to the nearest 1/300 second.
     */
    public static int[] toDaysFraction(Timestamp timestamp) {
        LocalDateTime dateTime = timestamp.toLocalDateTime();
        // Dates before the base date give negative day counts, down to the lowest allowed year.
        long days = ChronoUnit.DAYS.between(BASE_DATE, dateTime.toLocalDate());
        // Times 3 and then divided by 10^7 converts nanoseconds to 1/300 seconds, and adding
        // 5000000, half the divisor, rounds to the nearest unit. Example: 23:59:59.999 is
        // 86399999000000 ns, which gives 25920000, a full day.
        long fraction = (dateTime.toLocalTime().toNanoOfDay() * 3 + 5000000) / 10000000;
        // A time rounded up to the full day rolls over to 0 on the next day, since a fraction of
        // FRACTIONS_PER_DAY is out of range.
        if (fraction == FRACTIONS_PER_DAY) {
            days++;
            fraction = 0;
        }
        return new int[] {(int) days, (int) fraction};
    }

    /**
     * Refuses a timestamp outside the datetime range.
     */
    public static void validateTimestamp(BaseExceptions exceptions, Timestamp timestamp) throws SQLException {
        int year = timestamp.toLocalDateTime().getYear();
        // Only the year is checked, so any moment within the first and last allowed years passes.
        if (year < 1753 || year > 9999) {
            throw exceptions.getException(7013, new String[] {timestamp.toString()});
        }
    }
}
