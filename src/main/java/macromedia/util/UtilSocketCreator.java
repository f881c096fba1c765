/*
 * Opens a TCP connection to the given host and port with Nagle's algorithm off, so small writes go
 * out at once.
 */
package macromedia.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the sockets the drivers talk over.
 */
public final class UtilSocketCreator {

    private static String footprint = "$Revision:   1.0  $";

    private UtilSocketCreator() {
    }

    public static Socket getSocket(String hostName, int port) throws IOException {
        Socket socket = new Socket(hostName, port);
        socket.setTcpNoDelay(true);
        return socket;
    }
}
