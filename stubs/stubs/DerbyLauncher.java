/*
 * Derby's network server starts here with no authentication configured, so it accepts any user and
 * password, unlike a DB2 server, which checks them.
 */
package stubs;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.DriverManager;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Stand-in DB2 server: starts Apache Derby's network server, which speaks DRDA, on 127.0.0.1 at
 * the given port, with its databases under the given directory, and creates the database.
 * Arguments: port directory database.
 */
public final class DerbyLauncher {

    private DerbyLauncher() {
    }

    public static NetworkServerControl start(int port, String directory, String database) throws Exception {
        new File(directory).mkdirs();
        System.setProperty("derby.system.home", new File(directory).getAbsolutePath());
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
        server.start(new PrintWriter(System.err, true));
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        DriverManager.getConnection("jdbc:derby:" + database + ";create=true").close();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("DRDA server on 127.0.0.1:" + args[0] + ", database " + args[2]);
        Thread.currentThread().join();
    }
}
