/*
 * Checks plain and prepared statements of the driver against the Derby test server. It covers
 * update counts from execute and executeUpdate, reading each column type and null, and fetching
 * 800 rows in order. It also covers describing columns before and after execution, binding every
 * type and null, and commit and rollback as seen from a second connection. COLUMNS fixes the table
 * layout shared by several tests, so column indexes in the assertions line up. Each test recreates
 * its own tables and does not depend on the order the tests run in.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Jobs D2, D3, D4, D5 and D8: statements, queries, descriptions, parameters and transactions.
 */
public class DB2StatementTest {

    /**
     * Column order fixes the indexes used below: 1 id, 2 c, 3 v, 4 si, 5 bi, 6 dc, 7 r, 8 d, 9 dt,
     * 10 tm, 11 ts; id is the only not-null column.
     */
    private static final String COLUMNS = "id int not null, c char(4), v varchar(100), si smallint, bi bigint, "
            + "dc decimal(12,3), r real, d double, dt date, tm time, ts timestamp";

    @Test
    public void executeReturnsUpdateCounts() throws Exception {
        try (Connection connection = DB2TestServer.connect(); Statement statement = connection.createStatement()) {
            DB2TestServer.run(connection, "drop table counts");
            // DDL gives an update count of 0.
            assertEquals(0, statement.executeUpdate("create table counts (id int)"));
            assertEquals(3, statement.executeUpdate("insert into counts values (1), (2), (3)"));
            // execute returns false for an update, and the count comes from getUpdateCount: ids 2
            // and 3 are above 1, so 2.
            assertFalse(statement.execute("update counts set id = id + 10 where id > 1"));
            assertEquals(2, statement.getUpdateCount());
            // The update changed values but removed none, so all three rows are deleted.
            assertEquals(3, statement.executeUpdate("delete from counts"));
        }
    }

    @Test
    public void queryReadsEveryTypeNullsAndManyBlocks() throws Exception {
        try (Connection connection = DB2TestServer.connect(); Statement statement = connection.createStatement()) {
            // Row 1 fills every column; row 2 sets only id, leaving every other column null.
            DB2TestServer.run(connection, "drop table types", "create table types (" + COLUMNS + ")",
                    "insert into types values (1, 'ab', 'text', -7, 9000000000, -12.345, 1.5, 2.25, '2024-02-29', "
                            + "'23:59:58', '2024-02-29 23:59:58.123456')",
                    "insert into types (id) values (2)");
            ResultSet rs = statement.executeQuery("select * from types order by id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // char(4) pads 'ab' with two spaces.
            assertEquals("ab  ", rs.getString(2));
            // Lookup by name; the unquoted v is stored as V.
            assertEquals("text", rs.getString("V"));
            assertEquals(-7, rs.getShort(4));
            assertEquals(9000000000L, rs.getLong(5));
            assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal(6));
            assertEquals(1.5f, rs.getFloat(7), 0);
            assertEquals(2.25, rs.getDouble(8), 0);
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(9));
            assertEquals(Time.valueOf("23:59:58"), rs.getTime(10));
            assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.123456"), rs.getTimestamp(11));
            assertTrue(rs.next());
            // For a null, getString and getTimestamp return null, getInt returns 0, and wasNull
            // reports true after each.
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            assertEquals(0, rs.getInt(4));
            assertTrue(rs.wasNull());
            assertNull(rs.getTimestamp(11));
            assertFalse(rs.next());
            rs.close();

            // 800 rows of about 60 characters each; the loop checks that every row comes back once
            // and in order, however many fetches the driver needs.
            DB2TestServer.run(connection, "drop table many", "create table many (id int, filler varchar(100))");
            PreparedStatement insert = connection.prepareStatement("insert into many values (?, ?)");
            for (int i = 0; i < 800; i++) {
                insert.setInt(1, i);
                insert.setString(2, "row " + i + " .................................................");
                insert.addBatch();
            }
            insert.executeBatch();
            insert.close();
            rs = statement.executeQuery("select id, filler from many order by id");
            int count = 0;
            while (rs.next()) {
                assertEquals(count, rs.getInt(1));
                assertTrue(rs.getString(2).startsWith("row " + count + " "));
                count++;
            }
            assertEquals(800, count);
            // Closing a result set with rows left unread must leave the statement usable for the
            // next query.
            rs = statement.executeQuery("select id from many order by id");
            assertTrue(rs.next());
            rs.close();
            assertTrue(statement.executeQuery("values 5").next());
        }
    }

    @Test
    public void describesColumnsOfResultsAndPreparedQueries() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table described", "create table described (" + COLUMNS + ")");
            // getMetaData is called before any parameter is set or the statement runs, so the
            // description has to come from the prepare.
            PreparedStatement prepared = connection.prepareStatement("select id, v, dc, ts from described where id = ?");
            ResultSetMetaData md = prepared.getMetaData();
            assertEquals(4, md.getColumnCount());
            assertEquals("ID", md.getColumnName(1));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            // id is declared not null, while v is nullable.
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(100, md.getPrecision(2));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            assertEquals("DECIMAL", md.getColumnTypeName(3));
            // decimal(12,3) gives precision 12 and scale 3.
            assertEquals(12, md.getPrecision(3));
            assertEquals(3, md.getScale(3));
            assertEquals(Types.TIMESTAMP, md.getColumnType(4));
            // The table name is expected in lower case, as written in the query.
            assertEquals("described", md.getTableName(2));
            prepared.setInt(1, 1);
            ResultSet rs = prepared.executeQuery();
            md = rs.getMetaData();
            // After execution the label of column 3 is DC.
            assertEquals("DC", md.getColumnLabel(3));
            // isAutoIncrement looks up SYSIBM.SYSCOLUMNS, which Derby lacks according to the fail
            // message, so it fails with SQLState 42X05.
            try {
                md.isAutoIncrement(1);
                fail("Derby has no SYSIBM.SYSCOLUMNS");
            } catch (SQLException e) {
                assertEquals("42X05", e.getSQLState());
            }
            rs.close();
            prepared.close();
        }
    }

    @Test
    public void preparedStatementsTakeEveryTypeAndNull() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table params", "create table params (" + COLUMNS + ")");
            PreparedStatement insert = connection.prepareStatement("insert into params values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // One value per column in COLUMNS order, boxed so that setObject picks the SQL type
            // from the Java class.
            Object[] values = {7, "cd", "vv", (short) 3, 5000000000L, new BigDecimal("1.5"), 0.5f, -1.25,
                Date.valueOf("1999-12-31"), Time.valueOf("01:02:03"), Timestamp.valueOf("2000-01-01 00:00:00.5")};
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            assertEquals(1, insert.executeUpdate());
            // Row 8: every marker after id is null as VARCHAR, then marker 4 is bound again as a
            // SMALLINT null, and the later binding replaces the earlier one.
            insert.setInt(1, 8);
            for (int i = 2; i <= values.length; i++) {
                insert.setNull(i, Types.VARCHAR);
            }
            insert.setNull(4, Types.SMALLINT);
            assertEquals(1, insert.executeUpdate());

            PreparedStatement query = connection.prepareStatement(
                    "select v, si, bi, dc, r, d, dt, tm, ts from params where id = ? and c = ?");
            query.setInt(1, 7);
            // c is char(4), so the stored value is 'cd  ' and the padded parameter matches it.
            query.setString(2, "cd  ");
            ResultSet rs = query.executeQuery();
            assertTrue(rs.next());
            assertEquals("vv", rs.getString(1));
            assertEquals(3, rs.getShort(2));
            assertEquals(5000000000L, rs.getLong(3));
            // dc has scale 3, so 1.5 returns as 1.500; BigDecimal.equals compares scale too.
            assertEquals(new BigDecimal("1.500"), rs.getBigDecimal(4));
            assertEquals(0.5f, rs.getFloat(5), 0);
            assertEquals(-1.25, rs.getDouble(6), 0);
            assertEquals(values[8], rs.getDate(7));
            assertEquals(values[9], rs.getTime(8));
            assertEquals(values[10], rs.getTimestamp(9));
            rs.close();

            query = connection.prepareStatement("select count(*) from params where id = ? and v is null");
            // Row 7 has v 'vv' and row 8 has v null, so the counts are 0 and 1, that is id - 7.
            for (int id = 7; id <= 8; id++) {
                query.setInt(1, id);
                rs = query.executeQuery();
                assertTrue(rs.next());
                assertEquals(id - 7, rs.getInt(1));
                rs.close();
            }
            query.close();
            insert.close();
        }
    }

    @Test
    public void transactionsCommitAndRollBack() throws Exception {
        // The second connection sees only work that was committed.
        try (Connection connection = DB2TestServer.connect(); Connection other = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table tx_work", "create table tx_work (id int)");
            connection.setAutoCommit(false);
            Statement statement = connection.createStatement();
            statement.executeUpdate("insert into tx_work values (1)");
            // The rollback discards row 1.
            connection.rollback();
            statement.executeUpdate("insert into tx_work values (2)");
            connection.commit();
            // Row 3 is still pending here; switching autocommit back on commits it, so the other
            // connection sees rows 2 and 3: sum 5, count 2.
            statement.executeUpdate("insert into tx_work values (3)");
            connection.setAutoCommit(true);
            statement.close();
            ResultSet rs = other.createStatement().executeQuery("select sum(id), count(*) from tx_work");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertEquals(2, rs.getInt(2));
            rs.close();
        }
    }
}
