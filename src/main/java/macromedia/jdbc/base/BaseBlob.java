/*
 * Adapts a BaseImplBlob to java.sql.Blob. Positions are 1-based and checked before they reach the
 * implementation. Reads are gathered into byte arrays that the stream getters wrap, while the
 * output stream passes each write straight to writeData.
 */
package macromedia.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * java.sql.Blob over a driver's BaseImplBlob.
 */
public class BaseBlob implements Blob {

    private static String footprint = "$Revision:   1.0  $";

    private BaseImplBlob implBlob;

    private BaseExceptions exceptions;

    public BaseBlob(BaseImplBlob implBlob, BaseExceptions exceptions) {
        this.implBlob = implBlob;
        this.exceptions = exceptions;
    }

    public BaseImplBlob getNativeImplBlob() {
        return implBlob;
    }

    /**
     * Positions below 1 give exception 1004, with the position as its argument.
     */
    private void checkPosition(long pos) throws SQLException {
        if (pos < 1) {
            throw exceptions.getException(1004, new String[] {String.valueOf(pos)});
        }
    }

    public long length() throws SQLException {
        return implBlob.getLength();
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        checkPosition(pos);
        // Clamps the request to the bytes left from pos: with 10 bytes, pos 4 and length 20 gives
        // min(20, 7) = 7, and a pos past the end gives 0 and an empty array.
        int count = (int) Math.max(0, Math.min(length, implBlob.getLength() - pos + 1));
        byte[] bytes = new byte[count];
        int done = 0;
        // readData may return fewer bytes than asked, so the loop keeps reading at the advanced
        // array offset and blob position; a result of 0 or less ends it, and the rest of the array
        // stays zero.
        while (done < count) {
            int n = implBlob.readData(bytes, done, pos + done, count - done);
            if (n <= 0) {
                break;
            }
            done += n;
        }
        return bytes;
    }

    public InputStream getBinaryStream() throws SQLException {
        return getBinaryStream(1, implBlob.getLength());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The range is copied into memory before the stream is returned, so later writes to the
        // blob don't show in it.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        checkPosition(start);
        if (implBlob.supportsSearch()) {
            return implBlob.find(pattern, start);
        }
        throw exceptions.getException(6011);
    }

    public long position(Blob pattern, long start) throws SQLException {
        // The pattern blob is read whole from position 1 and then searched as bytes.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        checkPosition(pos);
        return implBlob.writeData(pos, bytes, offset, len);
    }

    public OutputStream setBinaryStream(final long pos) throws SQLException {
        checkPosition(pos);
        return new OutputStream() {
            // next is the blob position of the stream's next byte; each write moves it on by the
            // count that writeData reports.
            private long next = pos;

            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    next += implBlob.writeData(next, b, off, len);
                } catch (SQLException e) {
                    // The SQLException is wrapped because OutputStream.write may only throw
                    // IOException; it stays attached as the cause.
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    public void truncate(long len) throws SQLException {
        implBlob.truncate(len);
    }

    public void free() throws SQLException {
        implBlob.close();
    }
}
