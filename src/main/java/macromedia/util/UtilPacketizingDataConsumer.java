/*
 * Splits a stream of writes into framed packets on their way to another consumer. write fills the
 * current packet up to packetSize; once it is full and more bytes arrive, it closes the packet
 * with signalEndOfPacket(true) and opens the next one through startPacket. send closes the last
 * packet with signalEndOfPacket(false), clears the counters and then forwards the send. empty
 * clears the counters and forwards the discard without closing any packet.
 */
package macromedia.util;

/**
 * Cuts a message into packets of at most packetSize bytes, headers included. Subclasses write
 * the header of their protocol in signalStartOfPacket, counting its bytes in
 * numBytesInCurrentPacket, and may fix it up in signalEndOfPacket. The writeIntN helpers put
 * header bytes straight into the next consumer, outside the packet count.
 */
public abstract class UtilPacketizingDataConsumer extends UtilDataConsumer {

    private static String footprint = "$Revision:   1.0  $";

    protected UtilDataConsumer dataConsumerObject;

    protected int packetSize;

    /** Bytes in the current packet, its header included; 0 before the first packet starts. */
    protected int numBytesInCurrentPacket;

    /** Packets started since the last send. */
    protected int numPacketsCreatedSinceSend;

    /**
     * True from the first packet of a message until the next send or empty; write checks it to
     * decide whether a packet must be opened first.
     */
    private boolean inPacket;

    private byte[] scratch = new byte[2];

    protected UtilPacketizingDataConsumer(UtilDataConsumer dataConsumer, int packetSize) {
        this.dataConsumerObject = dataConsumer;
        this.packetSize = packetSize;
    }

    protected abstract void signalStartOfPacket() throws UtilException;

    protected abstract void signalEndOfPacket(boolean hasMorePackets) throws UtilException;

    protected void writeInt8(int value) throws UtilException {
        scratch[0] = (byte) value;
        dataConsumerObject.write(scratch, 0, 1);
    }

    protected void writeInt16(int value) throws UtilException {
        // Most significant byte first: 0x1234 goes out as 0x12 then 0x34, and any bits above 16
        // are dropped.
        scratch[0] = (byte) (value >> 8);
        scratch[1] = (byte) value;
        dataConsumerObject.write(scratch, 0, 2);
    }

    private void startPacket() throws UtilException {
        // Zeroed before the hook runs, so the header bytes the subclass counts there form the
        // start of the packet total.
        numBytesInCurrentPacket = 0;
        signalStartOfPacket();
        numPacketsCreatedSinceSend++;
        inPacket = true;
    }

    public void write(byte[] data, int offset, int len) throws UtilException {
        while (len > 0) {
            if (!inPacket) {
                startPacket();
            } else if (numBytesInCurrentPacket >= packetSize) {
                signalEndOfPacket(true);
                startPacket();
            }
            int count = Math.min(len, packetSize - numBytesInCurrentPacket);
            dataConsumerObject.write(data, offset, count);
            numBytesInCurrentPacket += count;
            offset += count;
            len -= count;
        }
    }

    public void send() throws UtilException {
        // Runs even if write never opened a packet, in which case subclasses see this call with
        // numPacketsCreatedSinceSend at 0.
        signalEndOfPacket(false);
        reset();
        dataConsumerObject.send();
    }

    public void empty() throws UtilException {
        reset();
        dataConsumerObject.empty();
    }

    private void reset() {
        inPacket = false;
        numBytesInCurrentPacket = 0;
        numPacketsCreatedSinceSend = 0;
    }
}
