package macromedia.jdbc.sybase.tds;

import java.io.IOException;
import java.io.OutputStream;

import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

/**
 * This class is returned by setBinaryStream and setAsciiStream. This allows a
 * client want to write an arbitrary number of bytes at statement exeute time.
 * The TDS protocol requires that this kind of data be transmitted with 32-bit
 * length prefixes (high bit set) on "chunks" of at most 2k. A 0 length is used
 * to signal the end of stream. This class takes writes from clients and
 * buffers them into chunks of 2k for transmission.
 * 
 * When the stream is closed, the remaining data is written to the writer and
 * the end tag 0 is written. The writes are always written to a packetizer,
 * which handles lower level packet issues. The final send from the packetizer
 * then writes to the socket.
 * 
 */
public class SybaseTDSBlobOutputStream extends OutputStream {

    private static String footprint = "$Revision:   3.0.3.0  $";
    public static final int CHUNKSIZE = 2048;
    private byte[] chunk;
    private int chunkLength;
    private long totalWritten = 0;
    private boolean headerWritten;
    UtilByteOrderedDataWriter writer;

    /**
     * Construct a new instance of this SybaseTDSBlobOutputStream.
     * 
     * @param writer
     *            The writer the data is written to.
     */
    SybaseTDSBlobOutputStream(UtilByteOrderedDataWriter writer) {
        chunk = new byte[CHUNKSIZE];
        chunkLength = 0;
        this.writer = writer;
        headerWritten = false;
    }

    /**
     * The three zero bytes go out once, before any chunk. Every write path and close() call this,
     * so even an empty stream sends them.
     */
    private void writeHeader() throws UtilException {
        if (!headerWritten) {
            writer.writeInt8(0);
            writer.writeInt8(0);
            writer.writeInt8(0);
            headerWritten = true;
        }
    }

    /**
     * Write a single byte.
     */
    public void write(int aByte) throws IOException {
        try {
            totalWritten++;
            writeHeader();

            // Make sure there is room.
            if (chunkLength == CHUNKSIZE) {
                // A full chunk is flushed only when one more byte arrives. A chunk that ends
                // exactly full therefore waits for close(). Its prefix is 0x80000000 + 2048 =
                // 0x80000800.
                writer.writeInt32(0x80000000 + chunkLength);
                writer.writeBytes(chunk, 0, chunkLength);
                chunkLength = 0;
            }

            chunk[chunkLength++] = (byte) aByte;
        } catch (UtilException ex) {
            throw new IOException();
        }
    }

    /**
     * Write 'len' bytes of 'b', starting at 'off'.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            writeHeader();
            // Dead simple algorithm. Take ''len' bytes of 'b', starting at 'off'
            // and write chunks of no more than CHUNKSIZE bytes long to the writer.

            totalWritten += len;

            // First, if there are bytes already in chunk, fill that up with bytes
            // from
            // b and write it if full.
            if (chunkLength != 0 && (len + chunkLength) > CHUNKSIZE) {
                // Only taken when the buffered bytes plus len exceed one chunk. Buffered bytes are
                // topped up from b into a single 2048-byte chunk. For example, chunkLength 500 and
                // len 3000 send 500 + 1548 bytes, and 1452 bytes remain for the steps below. An
                // exact fill (sum == 2048) is instead copied into the buffer and flushed later.
                writer.writeInt32(0x80000000 + CHUNKSIZE);
                writer.writeBytes(chunk, 0, chunkLength);
                writer.writeBytes(b, off, CHUNKSIZE - chunkLength);
                off += (CHUNKSIZE - chunkLength);
                len -= (CHUNKSIZE - chunkLength);
                chunkLength = 0;
            }

            // Next, write the bytes in b in CHUNKSIZE increments.
            while (len >= CHUNKSIZE) {
                writer.writeInt32(0x80000000 + CHUNKSIZE);
                writer.writeBytes(b, off, CHUNKSIZE);
                off += CHUNKSIZE;
                len -= CHUNKSIZE;
            }

            // Finally put whatever is remaining into the chunk.
            if (len > 0) {
                // At this point chunkLength + len <= CHUNKSIZE, so the copy always fits. Either
                // the block above emptied the chunk, or the sum did not exceed CHUNKSIZE.
                System.arraycopy(b, off, chunk, chunkLength, len);
                chunkLength += len;
            }
        } catch (UtilException ex) {
            throw new IOException();
        }
    }

    /**
     * Close this stream. Writes any buffered data and the terminator to the
     * writer. The underlying socket is not closed.
     */
    public void close() throws IOException {
        try {
            writeHeader();
            // totalWritten counts bytes, so write(b, off, 0) alone also leads here. The empty
            // stream becomes one chunk with length 0 and the high bit set, followed by the 0
            // terminator.
            if (totalWritten == 0) {
                // Very special case. Nothing was written to the stream.
                // Write a single empty chunk.
                writer.writeInt32(0x80000000);
            } else {
                // if there is data in the chunk, write it out.
                if (chunkLength > 0) {
                    writer.writeInt32(0x80000000 + chunkLength);
                    writer.writeBytes(chunk, 0, chunkLength);
                }
            }
            // write the terminator
            writer.writeInt32(0);
        } catch (UtilException ex) {
            throw new IOException();
        }
    }
}
