/*
 * Owns the socket of one DRDA connection and the state both sides agreed on. The expected order is
 * this: the constructor opens the socket, setClientSideTransliteration picks this side's character
 * sets, then the login code fills the server fields, setServerInfo turns them into a server kind,
 * byte order and server character sets, and fixSQLAMLevels settles the level and the feature
 * flags. Readers and writers share the consumer and socket provider. clearReplyChannel and
 * setCurrentReader pass the socket between readers, so that a reply a reader has not finished is
 * buffered before the next request goes out.
 */
package macromedia.jdbc.db2.drda;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.util.UtilBufferedDataConsumer;
import macromedia.util.UtilException;
import macromedia.util.UtilSocketCreator;
import macromedia.util.UtilSocketDataConsumer;
import macromedia.util.UtilSocketDataProvider;
import macromedia.util.UtilTransliterator;
import macromedia.util.UtilTransliteratorPool;

/**
 * One DRDA conversation with a server: the socket, the character sets of both sides and what
 * the server reported about itself at login, and the flags derived from that.
 */
public class DRDACommunication {

    private static String footprint = "$Revision:   1.0  $";

    /** The CCSIDs this driver sends its data in. */
    public static final int CLIENT_CCSID_SBC = 1208;

    public static final int CLIENT_CCSID_DBC = 1200;

    public static final int CLIENT_CCSID_MBC = 1208;

    /** The SQL application manager level this driver asks for. */
    public static final int CLIENT_SQLAM_LEVEL = 7;

    public DB2ImplConnection implConn;

    public BaseExceptions exceptions;

    private Socket socket;

    private UtilSocketDataProvider socketProvider;

    private UtilBufferedDataConsumer consumer;

    /** The reader whose request went out last, and whose reply may still be on the wire. */
    private DRDAByteOrderedDataReader currentReader;

    public UtilTransliteratorPool transliteratorPool = new UtilTransliteratorPool();

    /** EBCDIC, for DDM character parameters such as names. */
    public UtilTransliterator defaultCCSIDTransliterator;

    /** For consistency tokens, which are bytes shown as characters. */
    public UtilTransliterator tokenTransliterator;

    public UtilTransliterator SingleByteClientTransliterator;

    public UtilTransliterator SingleByteServerTransliterator;

    public UtilTransliterator MixedByteServerTransliterator;

    public int clientSBCS = CLIENT_CCSID_SBC;

    /** What the server reported: class name, release level, product id and data type names. */
    public String serverClassName = "";

    public String serverReleaseLevel = "";

    public String serverProductId = "";

    /**
     * Until the server reports its own, this default name makes setServerInfo treat the server as
     * big-endian.
     */
    public String serverTypdefnam = "QTDSQLJVM";

    public int serverCCSIDSBC = CLIENT_CCSID_SBC;

    public int serverCCSIDMBC = CLIENT_CCSID_MBC;

    /** The SQLAM and XA manager levels the server granted. */
    public int serverSQLAMLevel = CLIENT_SQLAM_LEVEL;

    public int serverXAMGRLevel;

    public int SQLAMLevel = CLIENT_SQLAM_LEVEL;

    /** 3 DB2 for z/OS, 8 DB2 for iSeries, 1 the Linux, Unix and Windows family. */
    public int serverOS = 1;

    /** The server's kind as the driver treats it; 9 for a LUW server at SQLAM level 7 or more. */
    public int serverType = 1;

    public boolean isServerBigEndianOS = true;

    /** The numbers this driver sends are little-endian (type definitions QTDSQLX86). */
    public boolean clientLittleEndian = true;

    public boolean supportsCancel;

    public boolean enableDescribeParam;

    public boolean enableRealStoredProcPrepare;

    public boolean losesPreparedStateOnCommit;

    public boolean enableFullSizeLobs;

    public DRDACommunication(DB2ImplConnection implConn, String host, String port, BaseExceptions exceptions)
            throws SQLException {
        this.implConn = implConn;
        this.exceptions = exceptions;
        try {
            // A port that is not a number throws NumberFormatException; it is caught with the I/O
            // errors as a RuntimeException and reported as error 6001 with SQLState 08001.
            socket = UtilSocketCreator.getSocket(host, Integer.parseInt(port));
        } catch (IOException | RuntimeException e) {
            throw exceptions.getException(6001, new String[] {String.valueOf(e.getMessage())}, "08001");
        }
        socketProvider = new UtilSocketDataProvider(socket);
        consumer = new UtilBufferedDataConsumer(new UtilSocketDataConsumer(socket));
    }

    public UtilSocketDataProvider getSocketProvider() {
        return socketProvider;
    }

    public UtilBufferedDataConsumer getConsumer() {
        return consumer;
    }

    /**
     * Sets up the character sets of this side of the conversation.
     */
    public void setClientSideTransliteration() throws SQLException {
        try {
            defaultCCSIDTransliterator = transliteratorPool.getTransliteratorForCodePage("500");
            tokenTransliterator = transliteratorPool.getTransliteratorForCodePage("1252");
            SingleByteClientTransliterator = transliteratorPool.getTransliteratorForCodePage(String.valueOf(CLIENT_CCSID_SBC));
            // The server-side transliterators start as the client's, so they are usable before
            // login; setServerInfo replaces them.
            SingleByteServerTransliterator = SingleByteClientTransliterator;
            MixedByteServerTransliterator = SingleByteClientTransliterator;
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    /**
     * Takes the server's kind, byte order and character sets from what it reported at login.
     */
    public void setServerInfo() throws SQLException {
        serverOS = serverOSOf(serverClassName);
        // Only the type definition name QTDSQLX86, after trimming, counts as little-endian; every
        // other name, including the default, means big-endian.
        isServerBigEndianOS = !serverTypdefnam.trim().equals("QTDSQLX86");
        try {
            SingleByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(String.valueOf(serverCCSIDSBC));
            MixedByteServerTransliterator = transliteratorPool.getTransliteratorForCodePage(String.valueOf(serverCCSIDMBC));
        } catch (UtilException | RuntimeException e) {
            throw exceptions.getException(e);
        }
        // Cancel is offered only when the server gave an interrupt token at login.
        supportsCancel = implConn.cancelToken != null;
    }

    /**
     * The kind of server a server class name (SRVCLSNM) names.
     */
    static int serverOSOf(String serverClassName) {
        // Trimmed and uppercased first, so " qdb2/mvs " gives 3, "QAS" gives 8, and an unknown
        // name such as "QDB2/NT" falls through to 1.
        String name = serverClassName.trim().toUpperCase();
        if (name.startsWith("QAS")) {
            return 8;
        }
        if (name.equals("QDB2") || name.startsWith("QDB2/MVS") || name.startsWith("QDB2/ZOS")) {
            return 3;
        }
        return 1;
    }

    /**
     * Settles on the SQLAM level both sides speak and the behaviour that follows from it and from
     * the server's kind.
     */
    public void fixSQLAMLevels() {
        // The lower of the two levels wins: a server at 8 gives 7, and a server at 6 gives 6,
        // which turns off the level-7 features below.
        SQLAMLevel = Math.min(serverSQLAMLevel, CLIENT_SQLAM_LEVEL);
        boolean hostServer = serverOS == 3 || serverOS == 8;
        // This reads serverOS, so setServerInfo has to run first. A server of kind 1 at level 7
        // becomes 9, z/OS and iSeries keep 3 and 8, and kind 1 below level 7 stays 1.
        serverType = (!hostServer && SQLAMLevel >= 7) ? 9 : serverOS;
        enableFullSizeLobs = SQLAMLevel >= 7;
        enableRealStoredProcPrepare = SQLAMLevel >= 7;
        enableDescribeParam = SQLAMLevel >= 7;
        losesPreparedStateOnCommit = hostServer;
    }

    /**
     * Before a request goes out, moves the unread rest of the last reply into its reader.
     */
    void clearReplyChannel() throws UtilException {
        // A reader that has already hit the end of its reply needs nothing; otherwise its unread
        // bytes are moved off the socket into its own buffer, so it can keep reading them later.
        if (currentReader != null && !currentReader.atEndOfReply()) {
            currentReader.bufferReply();
        }
    }

    /**
     * The reader that will read the reply of the request just sent.
     */
    void setCurrentReader(DRDAByteOrderedDataReader reader) {
        currentReader = reader;
    }

    public void close() {
        try {
            // A failed close is ignored, so close never throws.
            socket.close();
        } catch (IOException e) {
            // nothing more can be done
        }
    }
}
