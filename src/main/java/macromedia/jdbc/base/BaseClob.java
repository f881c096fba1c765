/*
 * Adapts a BaseImplClob to java.sql.Clob and treats its bytes as ISO 8859-1, so each byte is one
 * character and byte positions equal 1-based character positions. Reads gather the bytes into a
 * string that the stream getters wrap. Writes encode the string before passing it to the
 * implementation, and the stream writers aren't supported.
 */
package macromedia.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * java.sql.Clob over a driver's BaseImplClob, whose bytes are ISO 8859-1 characters.
 */
public class BaseClob implements Clob {

    private static String footprint = "$Revision:   1.0  $";

    private BaseImplClob implClob;

    private BaseExceptions exceptions;

    public BaseClob(BaseImplClob implClob, BaseExceptions exceptions) {
        this.implClob = implClob;
        this.exceptions = exceptions;
    }

    public BaseImplClob getNativeImplClob() {
        return implClob;
    }

    private void checkPosition(long pos) throws SQLException {
        if (pos < 1) {
            throw exceptions.getException(1004, new String[] {String.valueOf(pos)});
        }
    }

    public long length() throws SQLException {
        return implClob.getLength();
    }

    public String getSubString(long pos, int length) throws SQLException {
        checkPosition(pos);
        // Clamped to the characters left from pos: a 10-character value with pos 4 and length 20
        // reads 7, and pos 12 gives 0 and an empty string.
        int count = (int) Math.max(0, Math.min(length, implClob.getLength() - pos + 1));
        byte[] bytes = new byte[count];
        int done = 0;
        // Short reads are repeated from the advanced position; a result of 0 or less stops the
        // loop, and only the bytes read so far become the string.
        while (done < count) {
            int n = implClob.readData(bytes, done, pos + done, count - done);
            if (n <= 0) {
                break;
            }
            done += n;
        }
        return new String(bytes, 0, done, StandardCharsets.ISO_8859_1);
    }

    public Reader getCharacterStream() throws SQLException {
        // The whole value is read at once, so the reader doesn't see later changes to the clob.
        return new StringReader(getSubString(1, (int) implClob.getLength()));
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(getSubString(1, (int) implClob.getLength()).getBytes(StandardCharsets.ISO_8859_1));
    }

    public long position(String pattern, long start) throws SQLException {
        checkPosition(start);
        if (implClob.supportsSearch()) {
            return implClob.find(pattern, start);
        }
        throw exceptions.getException(6011);
    }

    public long position(Clob pattern, long start) throws SQLException {
        // The pattern clob is read whole from position 1 and then searched as a string.
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        checkPosition(pos);
        // Characters that ISO 8859-1 can't hold become '?' through getBytes; an offset or len that
        // falls outside str makes substring throw StringIndexOutOfBoundsException.
        byte[] bytes = str.substring(offset, offset + len).getBytes(StandardCharsets.ISO_8859_1);
        // The count returned is the one writeData reports, in bytes, which equal characters here.
        return implClob.writeData(pos, bytes, 0, bytes.length);
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw exceptions.getException(6011);
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw exceptions.getException(6011);
    }

    public void truncate(long len) throws SQLException {
        implClob.truncate(len);
    }

    public void free() throws SQLException {
        implClob.close();
    }
}
