/*
 * Tests the Oracle Net8 row-data packet in both directions. Bind values are encoded through a
 * consumer that appends every written byte to `out`. Rows, output parameters and a row header are
 * decoded from prepared bytes fed through a provider. Both wrappers use UTF-8 transliteration, so
 * character lengths in the expected arrays are UTF-8 byte counts. Expected arrays are built by
 * `bytes`, which mixes single byte values with whole arrays. The helper methods at the end of the
 * first test only work after a stream call has supplied their consumer or provider.
 */
package macromedia.jdbc.oracle.net8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import macromedia.jdbc.base.BaseBlob;
import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseInputStreamWrapper;
import macromedia.jdbc.base.BaseMessages;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.oracle.OracleColumn;
import macromedia.jdbc.oracle.OracleImplBlob;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.jdbc.oracle.OracleImplStatement;
import macromedia.util.UtilDataConsumer;
import macromedia.util.UtilDataProvider;
import macromedia.util.UtilTransliterator;

import org.junit.Test;

/**
 * O1 and O2: bind values written and rows, output parameters and row headers read in the Net8
 * forms, as a statement drives the packets.
 */
public class TTIRXDDataPacketTest {

    /**
     * One exception factory is shared by the statement, the parameters and the packets, so every
     * error in these tests comes from the same message source.
     */
    private final BaseExceptions exceptions = new BaseExceptions(new BaseMessages(null));

    /**
     * A statement over a connection built without further setup; the packets and the BLOB below
     * are tied to it.
     */
    private final OracleImplStatement statement = new OracleImplStatement(new OracleImplConnection(null, true), exceptions);

    /**
     * Collects all bytes the consumer writes; it is reset before each new encoding so an assertion
     * sees only that packet's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * send does nothing, so no framing or flushing is added and the bytes land in `out` exactly as
     * the packet writes them.
     */
    private OracleDataConsumer consumer() throws Exception {
        return new OracleDataConsumer(new UtilDataConsumer() {
            public void write(byte[] buffer, int offset, int len) {
                out.write(buffer, offset, len);
            }

            public void send() {
            }
        }, new UtilTransliterator("UTF-8"));
    }

    /**
     * ByteArrayInputStream returns -1 once drained, so a packet that reads past the prepared bytes
     * gets end of stream rather than blocking.
     */
    private static OracleDataProvider provider(byte[] bytes) throws Exception {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new OracleDataProvider(new UtilDataProvider() {
            public int read(byte[] buffer, int offset, int len) {
                return in.read(buffer, offset, len);
            }
        }, new UtilTransliterator("UTF-8"));
    }

    /** Builds expected bytes from ints and byte arrays. */
    private static byte[] bytes(Object... parts) {
        // A Character such as '4' is written as its code, 0x34. An int is written as its low byte,
        // so 0xff and 255 give the same byte.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                bytes.writeBytes((byte[]) part);
            } else {
                bytes.write(part instanceof Character ? (Character) part : (Integer) part);
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Arguments go straight to the BaseParameter constructor as sqlType, type and data.
     */
    private static BaseParameter in(int sqlType, int type, Object data) {
        return new BaseParameter(sqlType, type, data);
    }

    @Test
    public void streamOutWritesBindValuesInNet8Forms() throws Exception {
        // Nine inputs of differing kinds and one null slot. The 300 long bytes and the 86-byte
        // BLOB locator exercise the long and LOB paths.
        BaseParameter[] inputs = {in(Types.INTEGER, 4, 42), in(Types.VARCHAR, 10, null), in(Types.BIT, 9, true),
            in(Types.DOUBLE, 7, 1.5d), in(Types.DATE, 11, Date.valueOf("2024-03-05")),
            in(Types.TIMESTAMP, 13, Timestamp.valueOf("2024-03-05 13:05:09.5")), in(Types.VARBINARY, 2, new byte[] {1, 2}),
            in(Types.LONGVARBINARY, 14, new BaseInputStreamWrapper(new ByteArrayInputStream(filled(300, 7)), 300)),
            in(Types.BLOB, 19, new BaseBlob(new OracleImplBlob(filled(86, 5), statement), exceptions)), null};
        BaseParameters parameters = new BaseParameters(inputs.length, exceptions);
        for (int i = 0; i < inputs.length; i++) {
            // Null slots are set on side 2 with an INTEGER placeholder, registering them as
            // outputs; every other slot is set on side 1 as an input.
            parameters.set(i + 1, inputs[i] == null ? 2 : 1, inputs[i] == null ? in(Types.INTEGER, 0, null) : inputs[i]);
        }
        TTIRXDDataPacket packet = new TTIRXDDataPacket(parameters, statement, false);
        packet.setBaseExceptions(exceptions);
        packet.streamOut(consumer());

        // Traced: 42 goes as length 2 and its digits, the null VARCHAR as length 0, true as "1"
        // and 1.5 as "1.5". The date takes seven bytes: century and year each plus 100
        // (20+100=120, 24+100=124), month 3, day 5, then hour, minute and second each plus 1. The
        // timestamp carries 14, 6, 10 for 13:05:09 and appends the fraction 500000000 as
        // 0x1dcd6500 big-endian. The 300 long bytes split into chunks of 252 and 48.
        assertArrayEquals(bytes(2, '4', '2', 0, 1, '1', 3, '1', '.', '5', 7, 120, 124, 3, 5, 1, 1, 1,
                11, 120, 124, 3, 5, 14, 6, 10, 0x1d, 0xcd, 0x65, 0, 2, 1, 2, 0, 0, 0, 86, 86, filled(86, 5),
                // the long value after all others: 254, chunks behind their lengths, 0
                254, 252, filled(252, 7), 48, filled(48, 7), 0), out.toByteArray());

        // Long character data is encoded as it streams out, 600 bytes for 300 characters.
        out.reset();
        // A fresh parameter set, so only the long character value is written.
        parameters = new BaseParameters(1, exceptions);
        parameters.set(1, 1, in(Types.LONGVARCHAR, 10, "\u00e9".repeat(300)));
        new TTIRXDDataPacket(parameters, statement, false).streamOut(consumer());
        // 252 bytes hold 126 two-byte characters, so 600 bytes split into 252, 252 and 96, the
        // last being 48 characters.
        byte[] chunk = "\u00e9".repeat(126).getBytes("UTF-8");
        assertArrayEquals(bytes(254, 252, chunk, 252, chunk, 96, Arrays.copyOf(chunk, 96), 0), out.toByteArray());

        // Long character data that can't be read goes out empty.
        out.reset();
        // Every read of this stream throws. The packet still completes, and its output is only the
        // final 0.
        parameters.set(1, 1, in(Types.LONGVARCHAR, 15, new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        }));
        packet = new TTIRXDDataPacket(parameters, statement, false);
        packet.setBaseExceptions(exceptions);
        packet.streamOut(consumer());
        assertArrayEquals(bytes(0), out.toByteArray());

        // The helpers write and read through the consumer and provider of the last stream call.
        TTIRXDDataPacket helper = new TTIRXDDataPacket();
        // The no-argument packet is used only for its helpers; streamOut comes first so the
        // appends have a consumer to write to.
        out.reset();
        helper.streamOut(consumer());
        helper.appendRXDData(filled(600, 3), exceptions);
        out.write(new byte[] {0, 0}, 0, 2);
        helper.appendRXDData(new byte[] {9, 8, 7}, 1, 2, exceptions);
        // The 1, 0, 0, 0 appended at the end is read by readExtraLongLen as the big-endian
        // 0x01000000.
        helper.streamIn(provider(bytes(out.toByteArray(), 1, 0, 0, 0)));
        assertArrayEquals(filled(600, 3), helper.readRXDData(0, exceptions));
        byte[] buffer = new byte[4];
        // Offset 1 and length 2 of {9, 8, 7} were appended, so 8 and 7 land at buffer[1] and
        // buffer[2] while both ends stay 0; the return value is the count, 2.
        assertEquals(2, helper.readRXDDataInBuffer(buffer, 1, exceptions));
        assertArrayEquals(new byte[] {0, 8, 7, 0}, buffer);
        assertEquals(0x1000000, helper.readExtraLongLen(exceptions));
    }

    @Test
    public void streamInReadsColumnsOfARow() throws Exception {
        // Each pair is an OCI native type and a precision: type 1 with precision 3, 113, 2007,
        // type 1 with precision 10, then type 2.
        int[][] kinds = {{1, 3}, {113, 0}, {2007, 0}, {1, 10}, {2, 0}};
        BaseColumns columns = new BaseColumns();
        for (int[] kind : kinds) {
            OracleColumn column = new OracleColumn();
            column.OCINativeType = kind[0];
            column.precision = kind[1];
            columns.add(column);
        }
        // A 94-byte object with 42 at offset 8; the locator is the 86 bytes from 8 through 93, so
        // its first byte is 42.
        byte[] object = new byte[94];
        object[8] = 42;
        TTIRXDDataPacket packet = new TTIRXDDataPacket(columns);
        // For the BLOB, 1, 44 is 300 big-endian, matching the chunks of 200 and 100 that follow
        // the 254.
        packet.streamIn(provider(bytes(
                // kept to the precision, the rest dropped
                5, "abcde".getBytes(), 0, 0,
                // a BLOB: its length, then the long form
                0, 0, 1, 44, 254, 200, filled(200, 1), 100, filled(100, 1), 0, 0, 0,
                // an object: three skipped fields, then the locator of 86 bytes from offset 8
                0, 0, 0, 2, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 94, 0, 0, 94, object, 0, 0,
                255, 0xff, 0xff, 2, 0xc1, 2, 0, 0)));

        // columns.get is 1-based: the precision-3 column keeps "abc" of the five bytes sent.
        assertArrayEquals("abc".getBytes(), ((OracleColumn) columns.get(1)).data);
        assertArrayEquals(filled(300, 1), ((OracleColumn) columns.get(2)).data);
        assertEquals(86, ((OracleColumn) columns.get(3)).data.length);
        assertEquals(42, ((OracleColumn) columns.get(3)).data[0]);
        // A length byte of 255 marks a null: data stays null and the indicator becomes -1.
        assertNull(((OracleColumn) columns.get(4)).data);
        assertEquals(-1, ((OracleColumn) columns.get(4)).indicator);
        assertArrayEquals(new byte[] {(byte) 0xc1, 2}, ((OracleColumn) columns.get(5)).data);
        assertEquals(0, ((OracleColumn) columns.get(5)).indicator);
    }

    @Test
    public void streamInReadsOutputParameters() throws Exception {
        // Pairs of sqlType and scale. -999 is no java.sql.Types constant, and its output comes
        // back as a short.
        int[][] kinds = {{Types.DECIMAL, 2}, {-999, 0}, {Types.DATE, 0}, {Types.TIMESTAMP, 0}, {Types.VARBINARY, 0},
            {Types.BLOB, 1012}, {Types.VARCHAR, 0}};
        BaseParameters parameters = new BaseParameters(kinds.length + 1, exceptions);
        parameters.set(1, 1, in(Types.INTEGER, 4, 1));
        for (int i = 0; i < kinds.length; i++) {
            BaseParameter output = in(kinds[i][0], 0, null);
            output.scale = kinds[i][1];
            parameters.set(i + 2, 2, output);
        }
        TTIRXDDataPacket packet = new TTIRXDDataPacket(parameters, statement, true);
        // Traced: "2.345" has length 5, and the bytes 1, 44 give 256 + 44 = 300 for the -999
        // output.
        packet.streamIn(provider(bytes(5, "2.345".getBytes(), 0, 0, 3, 2, 1, 44, 0, 0,
                7, 120, 124, 3, 5, 1, 1, 1, 0, 0, 7, 120, 124, 3, 5, 14, 6, 10, 0, 0, 1, 9, 0, 0,
                0, 0, 0, 86, 86, filled(86, 6), 0, 0, 1, 'x', 0, 1)));

        // Scale 2 rounds 2.345 to 2.35, which is half-up rounding, not half-even.
        assertEquals(new BigDecimal("2.35"), parameters.getOutput(2).data);
        assertEquals((short) 300, parameters.getOutput(3).data);
        assertEquals(Date.valueOf("2024-03-05"), parameters.getOutput(4).data);
        // The seven date bytes carry no fraction, so the timestamp ends at :09.
        assertEquals(Timestamp.valueOf("2024-03-05 13:05:09"), parameters.getOutput(5).data);
        assertArrayEquals(new byte[] {9}, (byte[]) parameters.getOutput(6).data);
        // The 86 bytes after the repeated length 86 become the locator of an OracleImplBlob.
        assertArrayEquals(filled(86, 6), ((OracleImplBlob) parameters.getOutput(7).data).bloblocator);
        assertEquals(12, parameters.getOutput(7).sqlType);
        assertNull(parameters.getOutput(8).data);
    }

    @Test
    public void rowHeaderFieldsWithUnsignedCurrentIterations() throws Exception {
        TTIRXHDataPacket header = new TTIRXHDataPacket();
        // The 0xff is read unsigned, so CurrIterations is 255 rather than -1.
        header.streamIn(provider(bytes(1, 0, 3, 0, 10, 0xff, 0xff, 1, 0)));
        // None of the streamed bytes is 6, so TTCCode is set by the packet itself, not read from
        // the stream.
        assertEquals(6, header.TTCCode);
        assertEquals(1, header.Flags);
        assertEquals(3, header.NumColumns);
        assertEquals(10, header.Iterations);
        assertEquals(255, header.CurrIterations);
        assertEquals(256, header.BufferLen);
    }
}
