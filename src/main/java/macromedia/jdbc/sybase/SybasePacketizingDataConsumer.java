package macromedia.jdbc.sybase;

import macromedia.util.UtilBufferedDataConsumer;
import macromedia.util.UtilException;
import macromedia.util.UtilPacketizingDataConsumer;

/**
 * A SybasePacketizingDataConsumer implements the logic necessary to delimit and
 * encode data into packets as required by the Sybase protocol.
 * 
 * <p>
 * All data written to this consumer is known (to the consumer) to represent a
 * single logical sequence of bytes. The consumer's task is to insert the
 * required packet headers and send the required amount of data for each packet
 * to the next consumer in the chain. The logical sequence will be terminated
 * when send() is called. At that point any remaining data in the current packet
 * will be terminated and sent to the next consumer in the chain.
 * 
 */
public class SybasePacketizingDataConsumer extends UtilPacketizingDataConsumer {

    private static String footprint = "$Revision:   3.1.2.0  $";
    private static int DEFAULT_PACKET_SIZE = 512;
    private int messageType;
    int savedStatusFieldPos;

    /**
     * Constructs a packetizing consumer
     */
    public SybasePacketizingDataConsumer(UtilBufferedDataConsumer dataConsumer) {
        super(dataConsumer, DEFAULT_PACKET_SIZE);
    }

    /**
     * Set the message type to be used on future calls to signalStartOfPacket.
     * 
     * @param messageType
     *            The new message type.
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Writes the TDS packet header.
     */
    protected void signalStartOfPacket() throws UtilException {
        // Packets following the first one of a type 2 message are sent with
        // header type 15.
        if (messageType == 2
                && numPacketsCreatedSinceSend >= 1) {
            writeInt8(15);
        } else {
            writeInt8(messageType); // header type
        }
        // Remember where this packet's status byte sits in the buffered stream. send() later
        // overwrites it with 1, and signalEndOfPacket patches the size field in the two bytes
        // after it.
        savedStatusFieldPos = ((UtilBufferedDataConsumer) dataConsumerObject)
                .getPosition();
        writeInt8(0); // status byte--set to 1 in send() for the last packet
        writeInt16(packetSize);
        writeInt16(0); // slot
        writeInt8(1); // packet number
        writeInt8(0); // window
        // The header is 8 bytes: type 1, status 1, size 2, slot 2, packet number 1, window 1.
        // Counting them keeps header plus data within packetSize.
        numBytesInCurrentPacket += 8;
    }

    /**
     * Updates the 'size' field in the TDS packet header.
     */
    public void signalEndOfPacket(boolean hasMorePackets) throws UtilException {
        // A full packet already carries packetSize in its header. Only a short, last packet needs
        // its size rewritten; for example, 100 data bytes give 108.
        if (numBytesInCurrentPacket < packetSize) {
            // this is only the last packet--update the size field.
            UtilBufferedDataConsumer bufferedConsumer = (UtilBufferedDataConsumer) dataConsumerObject;
            // The size field starts one byte after the status byte.
            bufferedConsumer.setPosition(savedStatusFieldPos + 1);
            writeInt16(numBytesInCurrentPacket);
            // Move the pointer back to the end of the stream to allow the
            // packet to continue to
            // be written into.
            bufferedConsumer.setPosition(Integer.MAX_VALUE);
        }
    }

    public void send() throws UtilException {
        // A type 6 message carries no data, so its packet header is written
        // here.
        if (messageType == 6) {
            signalStartOfPacket();
        }

        // Mark the current packet as the last one of the message.
        UtilBufferedDataConsumer bufferedConsumer = (UtilBufferedDataConsumer) dataConsumerObject;
        // This rewinds to the status byte of the current packet, which is the last one of the
        // message, before super.send() passes the data on.
        bufferedConsumer.setPosition(savedStatusFieldPos);
        writeInt8(1);

        super.send();
    }

}
