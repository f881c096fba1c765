/*
 * Stores small, large and null BLOB and CLOB values, then checks length, 1-based substring and
 * position, streams, edits made to the fetched objects with their error codes, and the large CLOB
 * type with its file round trip. Two more tests cover CLOB text outside ASCII and searches where a
 * partial match comes first.
 */
package macromedia.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import macromedia.jdbc.base.BaseClob;
import macromedia.jdbc.base.BaseImplClob;
import macromedia.jdbc.base.BaseResultSet;

/**
 * Job D7: BLOB and CLOB columns, large ones too, their reads, searches, writes and truncation,
 * and the cross-database CLOB file format.
 */
public class DB2LobTest {

    private static String text(int length) {
        // Repeats a to z, so text(28) ends in ab; the predictable content lets substring checks
        // compute the expected text.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append((char) ('a' + i % 26));
        }
        return s.toString();
    }

    @Test
    public void lobsAreReadSearchedWrittenAndTruncated() throws Exception {
        byte[] large = new byte[70000];
        for (int i = 0; i < large.length; i++) {
            // The cast wraps, so the bytes cycle through all 256 values.
            large[i] = (byte) i;
        }
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table lobs", "create table lobs (id int, b blob(1M), c clob(1M), n int)");
            PreparedStatement insert = connection.prepareStatement("insert into lobs values (?, ?, ?, ?)");
            insert.setInt(1, 1);
            insert.setBytes(2, new byte[] {1, 2, 3, 4, 5});
            insert.setString(3, "hello clob world");
            insert.setInt(4, 10);
            insert.executeUpdate();
            insert.setInt(1, 2);
            insert.setBytes(2, large);
            insert.setString(3, text(50000));
            insert.setInt(4, 20);
            insert.executeUpdate();
            insert.setInt(1, 3);
            // Parameters keep their values between executions, so row 3 stores n = 20 carried over
            // from row 2.
            insert.setNull(2, java.sql.Types.BLOB);
            insert.setNull(3, java.sql.Types.CLOB);
            insert.executeUpdate();
            insert.close();

            ResultSet rs = connection.createStatement().executeQuery("select id, b, c, n from lobs order by id");
            assertTrue(rs.next());
            Blob blob = rs.getBlob(2);
            Clob clob = rs.getClob(3);
            assertEquals(5, blob.length());
            assertArrayEquals(new byte[] {2, 3}, blob.getBytes(2, 2));
            // Positions are 1-based, so {4, 5} starts at the fourth byte; {5, 1} does not occur,
            // giving -1.
            assertEquals(4, blob.position(new byte[] {4, 5}, 1));
            assertEquals(-1, blob.position(new byte[] {5, 1}, 1));
            InputStream in = blob.getBinaryStream();
            assertEquals(1, in.read());
            assertEquals(16, clob.length());
            // In hello clob world, clob sits at characters 7 to 10.
            assertEquals("clob", clob.getSubString(7, 4));
            assertEquals(7, clob.position("clob", 1));
            Reader reader = clob.getCharacterStream();
            assertEquals('h', reader.read());
            assertEquals('h', rs.getAsciiStream(3).read());

            // Writing at length + 1 appends, so the length grows from 5 to 7.
            blob.setBytes(6, new byte[] {6, 7});
            assertEquals(7, blob.length());
            blob.truncate(3);
            // Asking for 10 bytes returns only the 3 left after truncate.
            assertArrayEquals(new byte[] {1, 2, 3}, blob.getBytes(1, 10));
            clob.setString(17, "\u00e9!");
            // world covers characters 12 to 16, so writing at 17 appends the two new characters
            // and the length becomes 18.
            assertEquals("world\u00e9!", clob.getSubString(12, 7));
            assertEquals(18, clob.length());
            clob.truncate(5);
            assertEquals("hello", clob.getSubString(1, 50));
            try {
                // After truncate the BLOB has 3 bytes, so position 10 is past length + 1 and is
                // refused with 7082; the CLOB case below gives 7081.
                blob.setBytes(10, new byte[] {1});
                fail();
            } catch (SQLException e) {
                assertEquals(7082, e.getErrorCode());
            }
            try {
                clob.setString(10, "x");
                fail();
            } catch (SQLException e) {
                assertEquals(7081, e.getErrorCode());
            }
            // Other columns of the row can still be read after the LOB edits.
            assertEquals(10, rs.getInt(4));

            assertTrue(rs.next());
            assertEquals(20, rs.getInt(4));
            assertTrue(rs.next());
            assertEquals(null, rs.getBlob(2));
            // A null BLOB comes back as null and sets wasNull.
            assertTrue(rs.wasNull());
            rs.close();

            rs = connection.createStatement().executeQuery("select b, c from lobs where id = 2");
            assertTrue(rs.next());
            assertArrayEquals(large, rs.getBytes(1));
            clob = rs.getClob(2);
            assertEquals(50000, clob.length());
            // Only 10 characters remain from position 49991, so a request for 100 returns just
            // those.
            assertEquals(text(50000).substring(49990), clob.getSubString(49991, 100));
            // A CLOB of this size is held by the large implementation.
            assertTrue(((BaseClob) clob).getNativeImplClob() instanceof DB2LargeImplClob);

            DB2ImplResultSet implResultSet = (DB2ImplResultSet) ((BaseResultSet) rs).getImplResultSet();
            File file = File.createTempFile("clob", ".bin");
            file.deleteOnExit();
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                clob.truncate(20000);
                implResultSet.writeClob(f, ((BaseClob) clob).getNativeImplClob());
                // Rewinds the file so readClob starts at the record writeClob just wrote.
                f.seek(0);
                BaseImplClob read = implResultSet.readClob(f);
                assertEquals(20000, read.getLength());
                // The read-back CLOB holds the 20000 characters left after truncate, not the
                // original 50000.
                assertEquals(text(20000), new BaseClob(read, null).getSubString(1, 20000));
            }
            rs.close();
        }
    }

    @Test
    public void clobTextOutsideAsciiComesBackEqual() throws Exception {
        String text = "caf\u00e9 cr\u00e8me \u0080";
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table texts", "create table texts (c clob(1k))");
            PreparedStatement insert = connection.prepareStatement("insert into texts values (?)");
            insert.setString(1, text);
            insert.executeUpdate();
            ResultSet rs = connection.createStatement().executeQuery("select c from texts");
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            Clob clob = rs.getClob(1);
            assertEquals(text.length(), clob.length());
            // Positions count characters, not bytes: the e is the 10th character even though é and
            // è come before it.
            assertEquals(10, clob.position("e \u0080", 1));
        }
    }

    @Test
    public void positionFindsAMatchAfterAPartialOne() throws Exception {
        try (Connection connection = DB2TestServer.connect()) {
            DB2TestServer.run(connection, "drop table partly", "create table partly (b blob(1k), c clob(1k))");
            PreparedStatement insert = connection.prepareStatement("insert into partly values (?, ?)");
            insert.setBytes(1, new byte[] {1, 1, 2, 3});
            insert.setString(2, "aab clclob");
            insert.executeUpdate();
            ResultSet rs = connection.createStatement().executeQuery("select b, c from partly");
            assertTrue(rs.next());
            // The first 1 fails at the next byte, and the match is found at position 2.
            assertEquals(2, rs.getBlob(1).position(new byte[] {1, 2}, 1));
            Clob clob = rs.getClob(2);
            assertEquals(2, clob.position("ab", 1));
            // The cl at 5 is followed by c rather than o, and clob is then found at 7.
            assertEquals(7, clob.position("clob", 1));
        }
    }
}
