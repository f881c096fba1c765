/*
 * Feeds driver input from a socket through a 32 KB read-ahead buffer, turning both I/O errors and
 * end of stream into UtilException IO_ERROR.
 */
package macromedia.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads bytes from a socket, ahead into one buffer that all readers of the connection share.
 */
public class UtilSocketDataProvider extends UtilDataProvider {

    private static String footprint = "$Revision:   1.0  $";

    private InputStream in;

    public UtilSocketDataProvider(Socket socket) {
        try {
            in = new BufferedInputStream(socket.getInputStream(), 32768);
        } catch (IOException e) {
            in = null;
        }
    }

    public int read(byte[] buffer, int offset, int len) throws UtilException {
        try {
            // Never returns -1: a null stream or end of stream becomes an exception. A read may
            // still return fewer than len bytes, so callers loop until they have the count they
            // need.
            int count = (in == null) ? -1 : in.read(buffer, offset, len);
            if (count < 0) {
                throw new UtilException(UtilException.IO_ERROR, new String[] {"The connection was closed by the server."});
            }
            return count;
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }
}
