package macromedia.jdbcspy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * The spy log of a data source: a file named by the spy attributes, log=file name. Each line is
 * written and flushed at once.
 */
public class SpyLoggerForDataSource {

    private static String footprint = "$Revision:   1.0  $";

    private PrintWriter out;

    public SpyLoggerForDataSource(Object dataSource, String spyAttributes) throws SQLException {
        String file = null;
        for (String attribute : spyAttributes.split(";")) {
            if (attribute.trim().startsWith("log=")) {
                file = attribute.trim().substring(4);
            }
        }
        if (file == null) {
            throw new SQLException("The spy attributes name no log: " + spyAttributes);
        }
        try {
            out = new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            throw new SQLException("Cannot open the spy log " + file + ": " + e.getMessage());
        }
        println("spy log of " + dataSource.getClass().getName());
    }

    public synchronized void println(String line) {
        out.println(line);
    }
}
