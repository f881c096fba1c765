/*
 * Sends driver output over a socket. write passes bytes to the socket's output stream and send
 * flushes it, with I/O failures rethrown as UtilException IO_ERROR.
 */
package macromedia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes bytes to a socket.
 */
public class UtilSocketDataConsumer extends UtilDataConsumer {

    private static String footprint = "$Revision:   1.0  $";

    private OutputStream out;

    public UtilSocketDataConsumer(Socket socket) {
        try {
            out = socket.getOutputStream();
        } catch (IOException e) {
            // Leaves out null, so the failure shows up on the first write, where the caught
            // NullPointerException becomes an IO_ERROR.
            out = null;
        }
    }

    public void write(byte[] buffer, int offset, int len) throws UtilException {
        try {
            out.write(buffer, offset, len);
        } catch (IOException | NullPointerException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }

    public void send() throws UtilException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
    }
}
