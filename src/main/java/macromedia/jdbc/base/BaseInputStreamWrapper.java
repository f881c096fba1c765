/*
 * Passes every read, reset and close straight to the wrapped stream, adding only the declared
 * length and the mark taken at construction.
 */
package macromedia.jdbc.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream parameter with the length the application gave for it. When the stream supports
 * marks it is marked at the start, so reset rewinds it for a second execution.
 */
public class BaseInputStreamWrapper extends InputStream {

    private static String footprint = "$Revision:   1.0  $";

    private InputStream in;

    private long length;

    public BaseInputStreamWrapper(InputStream in, long length) {
        this.in = in;
        this.length = length;
        if (in.markSupported()) {
            // The limit lets one byte past the declared length be read without losing the mark.
            // Length 100 marks with 101, and a length beyond Integer.MAX_VALUE is held to that
            // maximum.
            in.mark((int) Math.min(Integer.MAX_VALUE, length + 1));
        }
    }

    public long length() {
        return length;
    }

    public int read() throws IOException {
        return in.read();
    }

    /**
     * Reads are not held to the declared length; the wrapped stream decides where the data ends.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public void reset() throws IOException {
        in.reset();
    }

    public void close() throws IOException {
        in.close();
    }
}
