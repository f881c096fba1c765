/*
 * Wraps one Charset and converts in both directions: whole strings to and from byte arrays, a
 * Reader's characters onto an OutputStream, and a byte stream into a Reader or into a
 * one-byte-per-character stream. GetNewTransliterator maps a few server character set names to
 * Java names before the lookup. The constructor turns any lookup failure into UNSUPPORTED_CHARSET.
 */
package macromedia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts between Java strings and the bytes of one character set.
 */
public class UtilTransliterator {

    private static String footprint = "$Revision:   1.0  $";

    /** The character set of the single-byte streams decodeAsAsciiStream returns. */
    private static final Charset ASCII_STREAM_CHARSET = StandardCharsets.ISO_8859_1;

    protected Charset charset;

    protected UtilTransliterator(Charset charset) {
        this.charset = charset;
    }

    public UtilTransliterator(String charsetName) throws UtilException {
        try {
            charset = Charset.forName(charsetName);
        } catch (RuntimeException e) {
            throw new UtilException(UtilException.UNSUPPORTED_CHARSET, new String[] {charsetName});
        }
    }

    /**
     * A transliterator for a server character set name, such as iso_1 or utf8, or for any name
     * Java knows.
     */
    public static UtilTransliterator GetNewTransliterator(String charsetName) throws UtilException {
        // Names are matched after trimming and without regard to case; names not listed pass
        // through unchanged to the lookup.
        String name = charsetName.trim();
        if (name.equalsIgnoreCase("iso_1")) {
            name = "ISO-8859-1";
        } else if (name.equalsIgnoreCase("utf8")) {
            name = "UTF-8";
        } else if (name.equalsIgnoreCase("ascii_8")) {
            name = "US-ASCII";
        } else if (name.equalsIgnoreCase("mac")) {
            name = "x-MacRoman";
        }
        return new UtilTransliterator(name);
    }

    public byte[] encode(String s) {
        // Characters the charset cannot map are replaced by its replacement bytes rather than
        // raising an error.
        return s.getBytes(charset);
    }

    /**
     * Encodes the string; length[0] receives the number of bytes.
     */
    public byte[] encode(String s, int[] length) {
        byte[] bytes = encode(s);
        length[0] = bytes.length;
        return bytes;
    }

    /**
     * Encodes length characters read from the reader onto the stream.
     */
    public void encode(Reader reader, int length, OutputStream out) throws UtilException {
        // length counts characters, not bytes. The characters are encoded and written in turn, in
        // chunks of at most 4096.
        char[] chars = new char[4096];
        try {
            while (length > 0) {
                int count = reader.read(chars, 0, Math.min(chars.length, length));
                // A reader that ends early stops the loop without an error, so fewer than length
                // characters may be written.
                if (count < 0) {
                    break;
                }
                out.write(encode(new String(chars, 0, count)));
                length -= count;
            }
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }

    public String decode(byte[] bytes, int offset, int length) {
        // Malformed bytes become the replacement character instead of raising an exception.
        return new String(bytes, offset, length, charset);
    }

    public Reader decodeAsReader(InputStream in) throws UtilException {
        return new InputStreamReader(in, charset);
    }

    /**
     * A stream of the same characters in the single-byte ISO 8859-1 set; characters it lacks
     * become '?'.
     */
    public InputStream decodeAsAsciiStream(InputStream in) throws UtilException {
        final Reader reader = decodeAsReader(in);
        return new InputStream() {
            // Holds bytes already converted but not yet returned; next indexes the first one still
            // owed to the caller.
            private byte[] pending = new byte[0];
            private int next = 0;

            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                // Refills only when everything pending has been handed out, reading at least 1024
                // characters at a time.
                if (next == pending.length) {
                    char[] chars = new char[Math.max(len, 1024)];
                    int count = reader.read(chars, 0, chars.length);
                    if (count < 0) {
                        return -1;
                    }
                    // In this set each character becomes exactly one byte, so the stream's byte
                    // count equals its character count.
                    pending = new String(chars, 0, count).getBytes(ASCII_STREAM_CHARSET);
                    next = 0;
                }
                // May return fewer than len bytes when the pending batch runs short, as
                // InputStream allows.
                int count = Math.min(len, pending.length - next);
                System.arraycopy(pending, next, b, off, count);
                next += count;
                return count;
            }
        };
    }
}
