/*
 * Checks how nativeSQL rewrites JDBC escapes into server SQL, and runs a translated query on the
 * test server to show the result is valid there.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Job C4: JDBC escapes are rewritten the way DB2EscapeTranslator says before the SQL is sent.
 */
public class DB2EscapeTranslatorTest {

    @Test
    public void escapesAreTranslatedAndRun() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // Date, time and timestamp escapes become quoted literals: the time uses dots, and the
            // timestamp joins date and time with a dash.
            assertEquals("values SUBSTR('abcdef', 2, 3), '2024-01-02', '10.11.12', '2024-01-02-10.11.12.5'",
                    connection.nativeSQL("values {fn SUBSTRING('abcdef', 2, 3)}, {d '2024-01-02'}, {t '10:11:12'}, "
                            + "{ts '2024-01-02 10:11:12.5'}"));
            ResultSet rs = connection.createStatement().executeQuery(
                    "values ({fn SUBSTRING('abcdef', 2, 3)}, {fn YEAR({d '2024-01-02'})})");
            assertTrue(rs.next());
            assertEquals("bcd", rs.getString(1));
            assertEquals(2024, rs.getInt(2));
            rs.close();
        }
    }

    @Test
    public void functionCallAndOtherEscapeRules() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            // The ATAN2 arguments are swapped, and the space between them is dropped.
            assertEquals("ATAN2(y,x)", connection.nativeSQL("{fn ATAN2(x, y)}"));
            assertEquals("CHR(65)", connection.nativeSQL("{fn CHAR(65)}"));
            assertEquals("DATE(CURRENT DATE) TIME(CURRENT TIME) TIMESTAMP(CURRENT TIMESTAMP)",
                    connection.nativeSQL("{fn CURDATE()} {fn CURTIME()} {fn NOW()}"));
            assertEquals("YEAR(d)", connection.nativeSQL("{fn EXTRACT(YEAR FROM d)}"));
            assertEquals("POSSTR(s, 'a')", connection.nativeSQL("{fn POSITION(s, 'a')}"));
            assertEquals("LEFT(s, 2)", connection.nativeSQL("{fn LEFT(s, 2)}"));
            // A week interval is turned into days: 2 weeks become (2 * 7) DAYS.
            assertEquals("TIMESTAMP(TIMESTAMP_ISO(ts)) + (2 * 7) DAYS",
                    connection.nativeSQL("{fn TIMESTAMPADD(SQL_TSI_WEEK, 2, ts)}"));
            assertEquals("ABS(TIMESTAMPDIFF( 16, CHAR( (TIMESTAMP(TIMESTAMP_ISO(a))-TIMESTAMP(TIMESTAMP_ISO(b))))))",
                    connection.nativeSQL("{fn TIMESTAMPDIFF(SQL_TSI_DAY, a, b)}"));
            assertEquals("CALL app.proc(?, 1)", connection.nativeSQL("{call app.proc(?, 1)}"));
            // The oj braces are removed, and escape becomes an ESCAPE clause.
            assertEquals("select * from a left outer join b on a.x = b.x where n like 'a!%' ESCAPE '!'",
                    connection.nativeSQL("select * from {oj a left outer join b on a.x = b.x} where n like 'a!%' {escape '!'}"));
            // Braces inside a quoted literal are left as they are.
            assertEquals("select '{fn x}' from t", connection.nativeSQL("select '{fn x}' from t"));

            ((DB2Connection) connection).implCon.comm.serverOS = 8;
            // With serverOS at 8, LEFT and RIGHT become SUBSTR calls and CHAR is kept. RIGHT(s, 3)
            // starts at LENGTH(s)+1-3, so for a 10-character s it takes characters 8 to 10.
            assertEquals("SUBSTR(s, 1, 2) SUBSTR(s, LENGTH(s)+1-(3),3) CHAR(65)",
                    connection.nativeSQL("{fn LEFT(s, 2)} {fn RIGHT(s, 3)} {fn CHAR(65)}"));
            ((DB2Connection) connection).implCon.comm.serverOS = 1;
        }
    }
}
