/*
 * Collects everything written into one growing byte array and hands it on as a single write,
 * followed by send, to the wrapped consumer. position is where the next write lands and end is the
 * highest byte written. insert and setPosition let a caller go back and patch or open up earlier
 * bytes before send.
 */
package macromedia.util;

import java.io.IOException;

/**
 * Holds a whole message until send, so that lengths can be filled in afterwards: setPosition
 * moves back into the written bytes, later writes overwrite them, and setPosition past the end
 * returns to the end.
 */
public class UtilBufferedDataConsumer extends UtilDataConsumer {

    private static String footprint = "$Revision:   1.0  $";

    private UtilDataConsumer dataConsumer;

    private byte[] buffer = new byte[8192];

    private int position;

    private int end;

    private boolean debugInfo;

    public UtilBufferedDataConsumer(UtilDataConsumer dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int newPosition) {
        // Clamped to the range 0 to end: with end 40, setPosition(100) goes to 40 and
        // setPosition(-5) goes to 0.
        position = Math.max(0, Math.min(newPosition, end));
    }

    public void write(byte[] data, int offset, int len) throws UtilException {
        if (position + len > buffer.length) {
            // Grows to at least double the size, so repeated small writes copy the array only a
            // logarithmic number of times.
            buffer = java.util.Arrays.copyOf(buffer, Math.max(position + len, 2 * buffer.length));
        }
        System.arraycopy(data, offset, buffer, position, len);
        position += len;
        end = Math.max(end, position);
    }

    /**
     * Puts bytes in at the position, moving what follows; the write position moves with it.
     */
    public void insert(int at, byte[] data) {
        if (end + data.length > buffer.length) {
            buffer = java.util.Arrays.copyOf(buffer, Math.max(end + data.length, 2 * buffer.length));
        }
        // Moves the tail from at to end up by data.length before copying data into the gap; a
        // write position before at is left alone.
        System.arraycopy(buffer, at, buffer, at + data.length, end - at);
        System.arraycopy(data, 0, buffer, at, data.length);
        end += data.length;
        if (position >= at) {
            position += data.length;
        }
    }

    public void send() throws UtilException {
        if (debugInfo) {
            StringBuffer dump = new StringBuffer("sent:");
            for (int i = 0; i < end; i++) {
                // Two hex digits per byte: 0x0a | 0x100 gives 10a, and substring(1) leaves 0a; a
                // new line starts every 32 bytes.
                dump.append(i % 32 == 0 ? "\n" : " ").append(Integer.toHexString((buffer[i] & 0xff) | 0x100).substring(1));
            }
            System.err.println(dump);
        }
        int length = end;
        // The counters are reset before the bytes are passed on, so the array is reused for the
        // next message.
        position = 0;
        end = 0;
        dataConsumer.write(buffer, 0, length);
        dataConsumer.send();
    }

    public void empty() throws UtilException {
        position = 0;
        end = 0;
        dataConsumer.empty();
    }

    /**
     * Writes each message to standard error, in hexadecimal, as it is sent.
     */
    public void enableDebugInfo() throws IOException {
        debugInfo = true;
    }

    public void disableDebugInfo() {
        debugInfo = false;
    }
}
