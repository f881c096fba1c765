/*
 * Tests how one RPC parameter is typed and encoded for SQL Server's TDS protocol. Each case builds
 * a one-slot BaseParameters the way a statement would. initializeUserParam then chooses the native
 * type name and value, and write encodes the parameter into `out` against a TDSConnection carrying
 * a version, five collation bytes and a Cp1252 transliterator. Every expected array starts with an
 * empty name and a status byte, which is 1 for an output, followed by type information and the
 * value. The version given to the parameter decides the type choice; the one given to write
 * decides whether collation bytes are sent.
 */
package macromedia.jdbc.sqlserver.tds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import macromedia.jdbc.base.BaseCharacterStreamWrapper;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseInputStreamWrapper;
import macromedia.jdbc.base.BaseMessages;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.util.UtilDataConsumer;
import macromedia.util.UtilTransliterator;

import org.junit.Test;

/**
 * Q1: parameters set as a prepared or callable statement sets them, mapped to SQL Server types
 * and written in TDS RPC form.
 */
public class TDSRPCParameterTest {

    /**
     * These five bytes appear verbatim in character type information when write is given version
     * 2, as the expected arrays show.
     */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xd0, 0x00, 0x34};

    private final BaseExceptions exceptions = new BaseExceptions(new BaseMessages(null));

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * send does nothing, so the writer's little-endian output lands in `out` unframed.
     */
    private final SQLServerByteOrderedDataWriter writer = new SQLServerByteOrderedDataWriter(new UtilDataConsumer() {
        public void write(byte[] buffer, int offset, int len) {
            out.write(buffer, offset, len);
        }

        public void send() {
        }
    });

    /** Parameter 1 as set by the statement: side 1 input, side 2 output. */
    private static BaseParameters one(int side, BaseParameter parameter) throws SQLException {
        // Side 1 sets the slot as an input and side 2 as an output; setting both sides on one slot
        // makes it input and output.
        BaseParameters parameters = new BaseParameters(1, null);
        parameters.set(1, side, parameter);
        return parameters;
    }

    private TDSRPCParameter user(int tdsVersion, int precision, BaseParameters parameters, boolean national)
            throws SQLException {
        // Arguments are the TDS version, the maximum decimal precision (38 or 28 here) and the
        // exception factory.
        TDSRPCParameter parameter = new TDSRPCParameter(tdsVersion, precision, exceptions);
        parameter.initializeUserParam(1, parameters, national);
        return parameter;
    }

    private byte[] write(int tdsVersion, TDSRPCParameter parameter) throws Exception {
        // Reset so each call returns only this write; the same parameter can then be written again
        // at another version.
        out.reset();
        parameter.write(new TDSConnection(tdsVersion, COLLATION, new UtilTransliterator("Cp1252")), writer);
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values above 127, such as 0xe9, wrap to negative bytes with the same unsigned value
            // on the wire.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void writesNumbersOutputsAndDatetimes() throws Exception {
        TDSRPCParameter p = user(2, 38, one(1, new BaseParameter(Types.INTEGER, 4, 5)), false);
        assertEquals("int", p.nativeTypeName);
        // Traced: name length 0, status 0, type 38 with maximum length 4, actual length 4, then 5
        // as four little-endian bytes.
        assertArrayEquals(bytes(0, 0, 38, 4, 4, 5, 0, 0, 0), write(2, p));

        // A registered output parameter without a value: output flag, null length.
        p = user(2, 38, one(2, new BaseParameter(Types.SMALLINT, 0, null)), false);
        assertEquals("smallint OUTPUT", p.nativeTypeName);
        // Status 1 marks the output, and length 0 follows with no value bytes.
        assertArrayEquals(bytes(0, 1, 38, 2, 0), write(2, p));

        // 12.34: sign byte, then the unscaled 1234 little-endian in 16 bytes.
        p = user(2, 38, one(1, new BaseParameter(Types.DECIMAL, 8, new BigDecimal("-12.34"))), false);
        assertEquals("decimal(38,2)", p.nativeTypeName);
        // 24 bytes: everything past the two low magnitude bytes stays zero.
        byte[] expected = new byte[3 + 3 + 2 + 16];
        // Type 106 with maximum 17, precision 38, scale 2, length 17, sign byte 0 for the negative
        // value, then 1234 = 0x04d2 little-endian.
        System.arraycopy(bytes(0, 0, 106, 17, 38, 2, 17, 0, 0xd2, 0x04), 0, expected, 0, 10);
        assertArrayEquals(expected, write(2, p));

        // One day and one second after 1900-01-01: days 1, 300 three-hundredths.
        p = user(2, 38, one(1, new BaseParameter(Types.TIMESTAMP, 13, Timestamp.valueOf("1900-01-02 00:00:01"))), false);
        assertEquals("datetime", p.nativeTypeName);
        // Type 111 with length 8: day count 1 in four bytes, then 0x012c = 300, since one second
        // is 300 three-hundredths.
        assertArrayEquals(bytes(0, 0, 111, 8, 8, 1, 0, 0, 0, 0x2c, 1, 0, 0), write(2, p));

        p = user(2, 38, one(1, new BaseParameter(Types.DOUBLE, 7, 1.0d)), false);
        // Type 109 with length 8, holding the IEEE 754 form of 1.0, 0x3ff0000000000000, in
        // little-endian order.
        assertArrayEquals(bytes(0, 0, 109, 8, 8, 0, 0, 0, 0, 0, 0, 0xf0, 0x3f), write(2, p));
        p = user(2, 38, one(1, new BaseParameter(Types.BIT, 9, Boolean.TRUE)), false);
        // Type 104, maximum 1, length 1, value 1.
        assertArrayEquals(bytes(0, 0, 104, 1, 1, 1), write(2, p));

        // Internal parameters carry no name or declared type.
        p.initializeInternalParam((byte) 38, true, false, 4, 4, 0, 7);
        assertEquals(null, p.nativeTypeName);
        assertArrayEquals(bytes(0, 0, 38, 4, 4, 7, 0, 0, 0), write(2, p));
    }

    @Test
    public void writesCharacterAndBinaryValuesWithCollationAtVersion2() throws Exception {
        TDSRPCParameter p = user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 10, "a\u00e9")), false);
        assertEquals("varchar(8000)", p.nativeTypeName);
        // Type 0xa7 with maximum 0x1f40 = 8000 little-endian, the collation, length 2, then 'a'
        // and é as the Cp1252 byte 0xe9.
        assertArrayEquals(bytes(0, 0, 0xa7, 0x40, 0x1f, 9, 4, 0xd0, 0, 0x34, 2, 0, 'a', 0xe9), write(2, p));
        // Before version 2 no collation is sent.
        assertArrayEquals(bytes(0, 0, 0xa7, 0x40, 0x1f, 2, 0, 'a', 0xe9), write(1, p));

        // With national true the same string goes out as UTF-16LE under type 0xe7; 8000 bytes is
        // 4000 characters.
        p = user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 10, "ab")), true);
        assertEquals("nvarchar(4000)", p.nativeTypeName);
        assertArrayEquals(bytes(0, 0, 0xe7, 0x40, 0x1f, 9, 4, 0xd0, 0, 0x34, 4, 0, 'a', 0, 'b', 0), write(2, p));

        p = user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 0, null)), false);
        // A null value is written as length 0xffff with no data bytes.
        assertArrayEquals(bytes(0, 0, 0xa7, 0x40, 0x1f, 9, 4, 0xd0, 0, 0x34, 0xff, 0xff), write(2, p));

        p = user(2, 38, one(1, new BaseParameter(Types.VARBINARY, 2, bytes(1, 2))), false);
        assertEquals("varbinary(8000)", p.nativeTypeName);
        // Binary type 0xa5 carries no collation, even at version 2.
        assertArrayEquals(bytes(0, 0, 0xa5, 0x40, 0x1f, 2, 0, 1, 2), write(2, p));

        // Streams, a Blob and a Clob go through the stream writers.
        p = user(2, 38, one(1, new BaseParameter(Types.LONGVARCHAR, 15,
                new BaseInputStreamWrapper(new ByteArrayInputStream(bytes('x', 'y')), 2))), false);
        // An ASCII stream, type 15, becomes varchar; written at version 1, it has no collation.
        assertArrayEquals(bytes(0, 0, 0xa7, 0x40, 0x1f, 2, 0, 'x', 'y'), write(1, p));
        // A character stream, type 18, becomes nvarchar even though national is false.
        p = user(2, 38, one(1, new BaseParameter(Types.LONGVARCHAR, 18,
                new BaseCharacterStreamWrapper(new StringReader("z"), 1))), false);
        assertEquals("nvarchar(4000)", p.nativeTypeName);
        assertArrayEquals(bytes(0, 0, 0xe7, 0x40, 0x1f, 2, 0, 'z', 0), write(1, p));
        p = user(2, 38, one(1, new BaseParameter(Types.BLOB, 19, new SerialBlob(bytes(7)))), false);
        assertEquals("image", p.nativeTypeName);
        // Type 34 with maximum 0x7fffffff, a four-byte length 1, then the single byte; binary gets
        // no collation.
        assertArrayEquals(bytes(0, 0, 34, 0xff, 0xff, 0xff, 0x7f, 1, 0, 0, 0, 7), write(2, p));
        p = user(2, 38, one(1, new BaseParameter(Types.CLOB, 20, new SerialClob("q".toCharArray()))), false);
        assertEquals("ntext", p.nativeTypeName);
        // Type 99 with the same maximum, the collation, then a four-byte length 2 for the UTF-16
        // 'q'.
        assertArrayEquals(bytes(0, 0, 99, 0xff, 0xff, 0xff, 0x7f, 9, 4, 0xd0, 0, 0x34, 2, 0, 0, 0, 'q', 0),
                write(2, p));
    }

    @Test
    public void choosesTypesByVersionLengthAndScale() throws Exception {
        // BIGINT below TDS version 2 goes as its decimal string.
        TDSRPCParameter p = user(1, 38, one(1, new BaseParameter(Types.BIGINT, 5, 123L)), false);
        // Below version 2 the long becomes varchar, and its value is the decimal string.
        assertEquals("varchar(8000)", p.nativeTypeName);
        assertEquals("123", p.value);
        // At version 2 the same value keeps bigint.
        assertEquals("bigint", user(2, 38, one(1, new BaseParameter(Types.BIGINT, 5, 123L)), false).nativeTypeName);

        // Past 8000 bytes (4000 national characters) the long types are chosen.
        assertEquals("text", user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 10, "x".repeat(8001))), false).nativeTypeName);
        // 8001 single-byte characters pass the 8000-byte limit; 4001 national characters are 8002
        // bytes, past the same limit.
        assertEquals("ntext", user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 10, "x".repeat(4001))), true).nativeTypeName);
        assertEquals("image", user(2, 38, one(1, new BaseParameter(Types.VARBINARY, 2, new byte[8001])), false).nativeTypeName);

        // Precision 28 selects decimal(28,n); a larger registered output scale widens the value.
        BaseParameters parameters = one(1, new BaseParameter(Types.DECIMAL, 8, new BigDecimal("1.5")));
        // Slot 1 gets input 1.5 and then, on side 2, an output with scale 4, which makes it input
        // and output.
        BaseParameter output = new BaseParameter(Types.DECIMAL, 0, null);
        output.scale = 4;
        parameters.set(1, 2, output);
        p = user(2, 28, parameters, false);
        assertEquals("decimal(28,4) OUTPUT", p.nativeTypeName);
        // The input 1.5 is widened to the output's scale 4.
        assertEquals(new BigDecimal("1.5000"), p.value);

        // A type change after the statement was described is reported.
        p = user(2, 38, one(1, new BaseParameter(Types.VARCHAR, 10, "short")), false);
        // recordState remembers the chosen type. "longer" still maps to varchar(8000), so nothing
        // changes; 8001 characters switch to text, which is reported.
        p.recordState();
        p.initializeUserParam(1, one(1, new BaseParameter(Types.VARCHAR, 10, "longer")), false);
        assertFalse(p.hasStateChanged());
        p.initializeUserParam(1, one(1, new BaseParameter(Types.VARCHAR, 10, "x".repeat(8001))), false);
        assertTrue(p.hasStateChanged());
    }

    @Test
    public void refusesUnsupportedTypesAndOutOfRangeValues() throws Exception {
        try {
            // ARRAY has no mapping and is refused with 6022 while the parameter is set.
            user(2, 38, one(1, new BaseParameter(Types.ARRAY, 0, null)), false);
            fail();
        } catch (SQLException e) {
            assertEquals(6022, e.getErrorCode());
        }
        try {
            // 1700 falls before 1753, the first year of SQL Server's datetime range, and is
            // refused with 7013.
            user(2, 38, one(1, new BaseParameter(Types.TIMESTAMP, 13, Timestamp.valueOf("1700-01-01 00:00:00"))), false);
            fail();
        } catch (SQLException e) {
            assertEquals(7013, e.getErrorCode());
        }
        try {
            // 1e-30 has scale 30, beyond precision 28.
            user(2, 28, one(1, new BaseParameter(Types.DECIMAL, 8, new BigDecimal("1e-30"))), false);
            fail();
        } catch (SQLException e) {
            assertEquals(7013, e.getErrorCode());
        }
        try {
            // 1e40 has 41 digits, beyond precision 38; the try covers both setting and writing the
            // parameter.
            write(2, user(2, 38, one(1, new BaseParameter(Types.DECIMAL, 8, new BigDecimal("1e40"))), false));
            fail();
        } catch (SQLException e) {
            assertEquals(7013, e.getErrorCode());
        }
    }
}
