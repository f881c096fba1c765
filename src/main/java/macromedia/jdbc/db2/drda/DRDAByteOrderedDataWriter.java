/*
 * Builds DRDA requests in the connection's shared output buffer. Objects are opened with
 * placeholder length fields; when an object ends, its start position is handed back and the writer
 * jumps there, patches in the length, and returns. Lengths that are too long make the buffer grow
 * through insert, so inner objects must be closed before the objects around them, with the DSS
 * length last. send first makes the previous reply's reader set its unread bytes aside, and only
 * then transmits.
 */
package macromedia.jdbc.db2.drda;

import macromedia.util.UtilBufferedDataConsumer;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;
import macromedia.util.UtilTransliterator;

/**
 * Writes DRDA requests: DSS headers, DDM code points and their lengths, filled in once the object
 * is written, and the DDM string forms. Lengths are always big-endian.
 */
public class DRDAByteOrderedDataWriter extends UtilByteOrderedDataWriter {

    private static String footprint = "$Revision:   1.0  $";

    private DRDACommunication comm;

    /**
     * This is the same consumer the superclass writes to, kept so the writer can move its position
     * and insert bytes.
     */
    private UtilBufferedDataConsumer buffer;

    public DRDAByteOrderedDataWriter(DRDACommunication comm, UtilTransliterator transliterator) {
        super(comm.getConsumer());
        this.comm = comm;
        this.buffer = comm.getConsumer();
        setTransliterator(transliterator);
    }

    public int getPosition() {
        return buffer.getPosition();
    }

    public void setPosition(int position) {
        buffer.setPosition(position);
    }

    private void writeBigEndian16(int value) throws UtilException {
        // The caller's byte order is put back afterwards, so data numbers can stay little-endian
        // while DDM fields are written big-endian.
        boolean wasBig = bigEndian;
        bigEndian = true;
        writeInt16(value);
        bigEndian = wasBig;
    }

    /**
     * Writes a DSS header with room for its length and returns where it starts.
     *
     * @param type 1 request, 3 object
     * @param flags 0x40 another DSS follows, 0x10 with the same correlator
     */
    public int writePacketHeader(short type, short flags, short correlator) throws UtilException {
        int start = getPosition();
        writeBigEndian16(0);
        writeInt8(0xd0);
        // Type and flags share one byte; type 1 with flags 0x40 gives 0x41.
        writeInt8(flags | type);
        writeBigEndian16(correlator);
        return start;
    }

    /**
     * Rewrites the header at start and fills in its length.
     */
    public void writeNewPacketHeaderWithLen(int start, short type, short flags, short correlator) throws UtilException {
        int end = getPosition();
        // Jumps back to rewrite the header, including its zero length placeholder, returns to the
        // end, and then lets writePacketLength fill in the real length, possibly splitting the
        // DSS.
        setPosition(start);
        writePacketHeader(type, flags, correlator);
        setPosition(end);
        writePacketLength(start);
    }

    /**
     * Writes a code point with room for its length and returns where it starts.
     */
    public int writeCodePoint(short codePoint) throws UtilException {
        int start = getPosition();
        // The zero is only a placeholder until writeCodePointLength patches the real length into
        // it.
        writeBigEndian16(0);
        writeBigEndian16(codePoint);
        return start;
    }

    private void writeLength(int start, int length) throws UtilException {
        int end = getPosition();
        setPosition(start);
        writeBigEndian16(length);
        setPosition(end);
    }

    /**
     * Fills in the length of the object that starts at start. An object longer than 32767 bytes
     * gets a 4-byte extended length after its code point (length field 0x8008).
     */
    public void writeCodePointLength(int start) throws UtilException {
        // The length counts from the object's own length field up to the current position, header
        // included.
        int length = getPosition() - start;
        if (length <= 0x7fff) {
            writeLength(start, length);
            return;
        }
        // The extended length leaves out the 4-byte length and code point fields: a 40004-byte
        // object gets 40000, written after its code point, and the insert grows the object to
        // 40008 bytes.
        int data = length - 4;
        buffer.insert(start + 4, new byte[] {(byte) (data >>> 24), (byte) (data >>> 16), (byte) (data >>> 8), (byte) data});
        writeLength(start, 0x8008);
    }

    /**
     * Fills in the length of the DSS that starts at start. A DSS longer than 32767 bytes is cut
     * into segments of 32767 bytes: the first is marked continued, and each further one starts
     * with a 2-byte header giving its length, marked continued unless it is the last.
     */
    public void writePacketLength(int start) throws UtilException {
        int length = getPosition() - start;
        if (length <= 0x7fff) {
            writeLength(start, length);
            return;
        }
        // Example: a DSS of 40000 bytes keeps 32767 in its first segment, and the remaining 7233
        // bytes get one header of 7235 that counts its own 2 bytes. After each insert the position
        // has moved, so the remaining byte count is worked out again.
        writeLength(start, 0xffff);
        for (int segment = start + 0x7fff; ; segment += 0x7fff) {
            int left = getPosition() - segment;
            // Each further segment holds at most 0x7fff bytes including its 2-byte header, so
            // anything beyond 0x7ffd data bytes needs another segment.
            boolean more = left > 0x7ffd;
            int header = more ? 0xffff : left + 2;
            buffer.insert(segment, new byte[] {(byte) (header >>> 8), (byte) header});
            if (!more) {
                break;
            }
        }
    }

    public void writeFillerBytes(byte filler, int count) throws UtilException {
        byte[] bytes = new byte[count];
        java.util.Arrays.fill(bytes, filler);
        writeBytes(bytes);
    }

    /**
     * The string in the given encoding, cut or padded to exactly length bytes.
     */
    public void writeFixedLengthEncodedString(String s, UtilTransliterator encoding, int length, byte pad)
            throws UtilException {
        // A null string writes pad bytes only; with a length of 18, "SAMPLE" gives 6 encoded bytes
        // followed by 12 pad bytes, and anything longer is cut at the 18th byte.
        byte[] bytes = encoding.encode(s == null ? "" : s);
        writeBytes(bytes, 0, Math.min(bytes.length, length));
        if (bytes.length < length) {
            writeFillerBytes(pad, length - bytes.length);
        }
    }

    public void writeEncodedStringWithLength32(String s, UtilTransliterator encoding) throws UtilException {
        byte[] bytes = encoding.encode(s);
        writeInt32(bytes.length);
        writeBytes(bytes);
    }

    public void writeEncodedStringWithLength16(String s, UtilTransliterator encoding) throws UtilException {
        byte[] bytes = encoding.encode(s);
        // This count goes through the writer's current byte order, unlike the DDM lengths written
        // by writeBigEndian16.
        writeInt16(bytes.length);
        writeBytes(bytes);
    }

    /**
     * A package name object: database, collection and package, 18 bytes each, then with a
     * consistency token, and with a section number.
     */
    private void writePackageName(short codePoint, DRDAPkgNamCsn token, boolean withToken, boolean withSection)
            throws UtilException {
        int start = writeCodePoint(codePoint);
        // The three names are padded with 0x40 and the token with 0x20, each to its fixed width,
        // so the object's size depends only on which optional parts are present.
        writeFixedLengthEncodedString(token.rdbnam, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(token.collectionId, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(token.packageName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        if (withToken) {
            writeFixedLengthEncodedString(token.consistencyToken, comm.tokenTransliterator, 8, (byte) 0x20);
        }
        if (withSection) {
            writeBigEndian16(token.sectionNumber);
        }
        writeCodePointLength(start);
    }

    public void writePKGNAM(DRDAPkgNamCsn token) throws UtilException {
        writePackageName((short) 0x210a, token, false, false);
    }

    public void writePKGNAMCT(DRDAPkgNamCsn token) throws UtilException {
        writePackageName((short) 0x2112, token, true, false);
    }

    public void writePKGNAMCSN(DRDAPkgNamCsn token) throws UtilException {
        writePackageName((short) 0x2113, token, true, true);
    }

    /**
     * Sends what was written. A reply another reader has not finished is first put aside.
     */
    public void send() throws UtilException {
        // This must come before super.send: once the new request is sent, the socket belongs to
        // the next reply.
        comm.clearReplyChannel();
        super.send();
    }
}
