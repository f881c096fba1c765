/*
 * Owns one socket to the server and the stream layers built on it: one shared write chain, built
 * in the constructor, and a new read chain for each createReader call. Request classes reach the
 * writer, the exception factory, the transliterators and the cancelInfo object, which they also
 * use as a lock, through this one reference. setMessageType must be called before bytes are
 * written, so that the packetizer writes the right header type.
 */
package macromedia.jdbc.sybase.tds;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.sybase.SybaseDepacketizingDataProvider;
import macromedia.jdbc.sybase.SybasePacketizingDataConsumer;
import macromedia.util.UtilBufferedDataConsumer;
import macromedia.util.UtilBufferedDataProvider;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilIntelligentBufferingDataProvider;
import macromedia.util.UtilSocketCreator;
import macromedia.util.UtilSocketDataConsumer;
import macromedia.util.UtilSocketDataProvider;
import macromedia.util.UtilTransliterator;
import macromedia.util.UtilTransliteratorForUCS2;

/**
 * SybaseTDSCommunication holds certain state used by the Sybase JDBC driver
 * including socket handles, data consumers and providers, reusable
 * reader/writer references and so forth, so that the Request classes can
 * access this data through a single reference.
 * 
 */
public class SybaseTDSCommunication {

    private static String footprint = "$Revision:   3.6.1.0  $";
    private Socket socket;
    private UtilSocketDataConsumer socketConsumer;
    private UtilBufferedDataConsumer bufferedConsumer;
    SybasePacketizingDataConsumer packetizer;
    public UtilByteOrderedDataWriter writer;
    private UtilSocketDataProvider socketProvider;
    public BaseExceptions exceptions;
    public boolean supportsWideTables;
    public UtilTransliterator transliteratorForDefaultCharset;
    public UtilTransliteratorForUCS2 ucs2Transliterator = null;
    public SybaseTDSCancelInfo cancelInfo = new SybaseTDSCancelInfo();
    public UtilByteOrderedDataReader currentlyRegisteredReader;
    int replyBufferSize;
    int maxMemoryPerLongDataCache;

    /**
     * Opens the socket to the given host and port and sets up the writer
     * chain.
     */
    public SybaseTDSCommunication(String hostName, String portName,
            int replyBufferSize, int maxMemoryPerLongDataCache,
            BaseExceptions exceptions) throws SQLException {
        this.maxMemoryPerLongDataCache = maxMemoryPerLongDataCache;
        this.exceptions = exceptions;

        try {
            // The port arrives as a string, so a non-numeric port fails in parseInt and is
            // reported like any connect failure: error 6001, SQLState 08001, with the exception's
            // message as its argument.
            socket = UtilSocketCreator.getSocket(hostName, Integer
                    .parseInt(portName));
        } catch (Exception ex) {
            String[] s = new String[1];
            s[0] = ex.getMessage();
            throw this.exceptions.getException(6001,
                    s, "08001");
        }

        // Bytes given to writer pass through the packetizer, which adds packet headers, then into
        // the buffered consumer and the socket. The packetizer casts its downstream consumer to
        // UtilBufferedDataConsumer to seek back and patch header fields, so the buffered layer
        // must sit directly beneath it.
        socketConsumer = new UtilSocketDataConsumer(socket);
        bufferedConsumer = new UtilBufferedDataConsumer(socketConsumer);
        packetizer = new SybasePacketizingDataConsumer(bufferedConsumer);
        writer = new UtilByteOrderedDataWriter(packetizer);

        socketProvider = new UtilSocketDataProvider(socket);
        currentlyRegisteredReader = null;
        this.replyBufferSize = replyBufferSize;
    }

    /**
     * Each call builds a new read chain over the single socket provider, in this order: buffering,
     * packet stripping, then reply buffering sized by replyBufferSize. The default-charset
     * transliterator is attached only if it is already set when this method is called.
     */
    public UtilByteOrderedDataReader createReader() {
        UtilBufferedDataProvider bufferedProvider = new UtilBufferedDataProvider(
                socketProvider);
        SybaseDepacketizingDataProvider depacketizer = new SybaseDepacketizingDataProvider(
                bufferedProvider);
        UtilIntelligentBufferingDataProvider intelligentProvider = new UtilIntelligentBufferingDataProvider(
                depacketizer, replyBufferSize);

        UtilByteOrderedDataReader newReader = new UtilByteOrderedDataReader(
                intelligentProvider);
        if (null != transliteratorForDefaultCharset) {
            newReader.setTransliterator(transliteratorForDefaultCharset);
        }
        return newReader;
    }

    public UtilSocketDataProvider getSocketProvider() {
        return socketProvider;
    }

    public UtilByteOrderedDataWriter getWriter() {
        return writer;
    }

    /**
     * Only the socket is closed, and an IOException from close is swallowed, so this method does
     * not throw it.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Nothing that we can do.
        }
    }

    public void enableDebugInfo() throws IOException {
        bufferedConsumer.enableDebugInfo();
    }

    public void disableDebugInfo() {
        bufferedConsumer.disableDebugInfo();
    }

    /**
     * Set the message type. The message type will be used on the next send()
     * operation.
     * 
     * @param messageType
     */
    public void setMessageType(int messageType) {
        // Takes effect from the next packet header the packetizer writes. The request classes
        // therefore call it inside their locked section, before writing their tokens.
        packetizer.setMessageType(messageType);
    }
}
