/*
 * Pairs a Reader with a character count supplied by the caller. Reads and close go straight to the
 * wrapped reader, and the count is only reported, never checked against what is read.
 */
package macromedia.jdbc.base;

import java.io.IOException;
import java.io.Reader;

/**
 * A character stream with its length in characters.
 */
public class BaseCharacterStreamWrapper extends Reader {

    private static String footprint = "$Revision:   1.0  $";

    private Reader in;

    private long length;

    public BaseCharacterStreamWrapper(Reader in, long length) {
        this.in = in;
        this.length = length;
    }

    public long length() {
        return length;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return in.read(cbuf, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
