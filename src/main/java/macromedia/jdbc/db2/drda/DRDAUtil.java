/*
 * Translates type codes from three sources into java.sql.Types: FD:OCA descriptor codes, DB2
 * SQLTYPE numbers and catalog type names. It also maps JDBC types back to SQLTYPE and converts two
 * DB2 number encodings. SQLTYPE codes come in pairs, an even code and the next odd code as its
 * nullable form. The readers fold both onto the odd code with | 1, and the writer adds 1. Packed
 * decimals are read to a plain decimal string and written from a BigDecimal. IBM hexadecimal
 * floats become IEEE bit patterns suited to Double.longBitsToDouble or Float.intBitsToFloat.
 */
package macromedia.jdbc.db2.drda;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

import macromedia.util.UtilException;

/**
 * Type mappings between JDBC, DB2 SQL types and FD:OCA types, and the number formats of DB2.
 */
public class DRDAUtil {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Parallel to TYPE_CODES: the name at index i maps to the code at the same index, so both
     * arrays must keep the same length and order when an entry is added or removed.
     */
    private static final String[] TYPE_NAMES = {"BIGINT", "LONG VARCHAR FOR BIT DATA", "VARCHAR () FOR BIT DATA",
        "CHAR () FOR BIT DATA", "LONG VARCHAR", "CHAR", "CHARACTER", "NUMERIC", "DECIMAL", "INTEGER", "SMALLINT",
        "FLOAT", "REAL", "DOUBLE", "DOUBLE PRECISION", "VARCHAR", "CHARACTER VARYING", "DATE", "TIME", "TIMESTAMP",
        "BLOB", "CLOB", "BOOLEAN"};

    private static final int[] TYPE_CODES = {Types.BIGINT, Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY,
        Types.LONGVARCHAR, Types.CHAR, Types.CHAR, Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT,
        Types.FLOAT, Types.REAL, Types.DOUBLE, Types.DOUBLE, Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.TIME,
        Types.TIMESTAMP, Types.BLOB, Types.CLOB, Types.BOOLEAN};

    /**
     * The JDBC type of an FD:OCA type; odd FD:OCA types are the nullable forms of the even ones.
     */
    public static int Drda2JdbcType(int fdocaType) {
        // Only the low byte counts, and the | 1 folds each even code onto its odd twin. So 0x3e
        // and 0x3f both reach case 0x3f and give VARCHAR, while 0x1c0 becomes 0xc1, which no case
        // names, and gives OTHER.
        switch ((fdocaType & 0xff) | 1) {
        case 0x03: return Types.INTEGER;
        case 0x05: return Types.SMALLINT;
        case 0x07: return Types.SMALLINT;
        case 0x0b: return Types.DOUBLE;
        case 0x0d: return Types.REAL;
        case 0x0f: return Types.DECIMAL;
        case 0x11: return Types.NUMERIC;
        case 0x17: return Types.BIGINT;
        case 0x19: return Types.BLOB;
        case 0x1b: return Types.CLOB;
        case 0x21: return Types.DATE;
        case 0x23: return Types.TIME;
        case 0x25: return Types.TIMESTAMP;
        case 0x27: return Types.BINARY;
        case 0x29: return Types.VARBINARY;
        case 0x2b: return Types.LONGVARBINARY;
        case 0x31:
        case 0x3d: return Types.CHAR;
        case 0x33:
        case 0x3f: return Types.VARCHAR;
        case 0x35:
        case 0x41: return Types.LONGVARCHAR;
        case 0xc9: return Types.BLOB;
        case 0xcb:
        case 0xcd:
        case 0xcf: return Types.CLOB;
        default: return Types.OTHER;
        }
    }

    /**
     * The JDBC type of a DB2 SQLTYPE; ccsid 0 marks character data FOR BIT DATA.
     */
    public static int sqlType2JdbcType(int sqlType, int ccsid) {
        // The | 1 folds the pair together, so 448 and 449 both reach case 449. With ccsid 0 that
        // gives VARBINARY; any other ccsid gives VARCHAR.
        switch (sqlType | 1) {
        case 385: return Types.DATE;
        case 389: return Types.TIME;
        case 393: return Types.TIMESTAMP;
        case 405: return Types.BLOB;
        case 409:
        case 413: return Types.CLOB;
        case 449:
        case 465: return ccsid == 0 ? Types.VARBINARY : Types.VARCHAR;
        case 453:
        case 469: return ccsid == 0 ? Types.BINARY : Types.CHAR;
        case 457:
        case 473: return ccsid == 0 ? Types.LONGVARBINARY : Types.LONGVARCHAR;
        case 481: return Types.DOUBLE;
        case 485: return Types.DECIMAL;
        case 489: return Types.NUMERIC;
        case 493: return Types.BIGINT;
        case 497: return Types.INTEGER;
        case 501: return Types.SMALLINT;
        case 961: return Types.BLOB;
        case 965: return Types.CLOB;
        default: return Types.OTHER;
        }
    }

    /**
     * The DB2 SQLTYPE of a JDBC type, the nullable form when nullable is set.
     */
    public int JdbcToDB2Type(int jdbcType, boolean nullable) {
        int sqlType;
        switch (jdbcType) {
        case Types.CHAR:
        case Types.BINARY: sqlType = 452; break;
        case Types.VARCHAR:
        case Types.VARBINARY: sqlType = 448; break;
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY: sqlType = 456; break;
        case Types.INTEGER: sqlType = 496; break;
        case Types.TINYINT:
        case Types.SMALLINT: sqlType = 500; break;
        case Types.BIGINT: sqlType = 492; break;
        case Types.DECIMAL:
        case Types.NUMERIC: sqlType = 484; break;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE: sqlType = 480; break;
        case Types.DATE: sqlType = 384; break;
        case Types.TIME: sqlType = 388; break;
        case Types.TIMESTAMP: sqlType = 392; break;
        case Types.BLOB: sqlType = 404; break;
        case Types.CLOB: sqlType = 408; break;
        // An unknown type gives 0 whether or not nullable is set, so 0 never has a nullable form.
        default: return 0;
        }
        // Round trip example: VARBINARY with nullable set gives 448 + 1 = 449, and
        // sqlType2JdbcType(449, 0) gives VARBINARY back. TINYINT, REAL and FLOAT do not come back
        // as themselves, because 500 reads as SMALLINT and 480 as DOUBLE.
        return nullable ? sqlType + 1 : sqlType;
    }

    /**
     * The JDBC type of a DB2 type name as the catalog gives it.
     */
    public Integer DB2ToJdbcTypeName(String typeName) {
        // A null name matches no entry and so gives OTHER. Matching is exact and case-sensitive
        // after trimming, so " CHARACTER VARYING " gives VARCHAR but "varchar" gives OTHER.
        String name = typeName == null ? "" : typeName.trim();
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(name)) {
                return Integer.valueOf(TYPE_CODES[i]);
            }
        }
        return Integer.valueOf(Types.OTHER);
    }

    /**
     * IEEE bits of an IBM hexadecimal double: sign, base-16 exponent biased by 64, 56-bit fraction.
     */
    public long ibm2IeeeDoubleFloat(long ibm) {
        long fraction = ibm & 0x00ffffffffffffffL;
        int exponent = (int) ((ibm >>> 56) & 0x7f);
        // The fraction is an integer of 14 hex digits, so the value is fraction times 2^-56 times
        // 16^(exponent - 64). For 0x4110000000000000 the exponent is 65 and the fraction 2^52, so
        // scalb(2^52, 4 - 56) = 1.0. The cast to double keeps 53 of the 56 fraction bits, rounding
        // the rest.
        double value = Math.scalb((double) fraction, 4 * (exponent - 64) - 56);
        // Bit 63 of the IBM word is its sign, so a negative long gives a negative value. A zero
        // fraction gives 0.0 whatever the exponent.
        return Double.doubleToLongBits(ibm < 0 ? -value : value);
    }

    /**
     * IEEE bits of an IBM hexadecimal float: sign, base-16 exponent biased by 64, 24-bit fraction.
     */
    public int ibm2IeeeSingleFloat(int ibm) {
        int fraction = ibm & 0x00ffffff;
        int exponent = (ibm >>> 24) & 0x7f;
        // Same scheme with 6 hex digits: 0x41100000 has exponent 65 and fraction 2^20, so
        // scalb(2^20, 4 - 24) = 1.0. The scaling is done in double and only then narrowed to
        // float.
        float value = (float) Math.scalb((double) fraction, 4 * (exponent - 64) - 24);
        return Float.floatToIntBits(ibm < 0 ? -value : value);
    }

    /**
     * The value of a packed decimal: two digits a byte, the last nibble the sign (D negative).
     */
    public static String convertDRDADecimalToStringBuffer(byte[] packed, int scale) throws UtilException {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < packed.length; i++) {
            // Each byte yields its high nibble, and every byte but the last also its low nibble.
            // So n bytes give 2n - 1 digits, and the last low nibble is left over as the sign.
            digits.append((packed[i] >> 4) & 0x0f);
            if (i < packed.length - 1) {
                digits.append(packed[i] & 0x0f);
            }
        }
        // Any sign nibble other than D counts as positive. Example: bytes 0x01 0x23 0x5D with
        // scale 2 give the digits 01235, then -01235, then -12.35.
        if ((packed[packed.length - 1] & 0x0f) == 0x0d) {
            digits.insert(0, '-');
        }
        try {
            return new BigDecimal(new BigInteger(digits.toString()), scale).toPlainString();
        } catch (NumberFormatException e) {
            // A digit string that BigInteger cannot parse is reported as UtilException 6024.
            throw new UtilException(6024);
        }
    }

    /**
     * A decimal as packed decimal of the given precision and scale.
     */
    public static byte[] packDecimal(BigDecimal value, int precision, int scale) {
        // The value is rounded half up to the target scale before packing; the sign is dropped
        // here and restored in the last nibble. Example: -12.345 at scale 2 becomes -12.35, giving
        // the digits 1235.
        String digits = value.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue().abs().toString();
        // precision / 2 + 1 bytes hold an odd number of nibbles, one per digit plus the sign.
        // Precision 5 gives 3 bytes and 5 digit nibbles. Precision 4 also gives 3 bytes, leaving
        // one extra leading zero.
        byte[] packed = new byte[precision / 2 + 1];
        int nibbles = packed.length * 2 - 1;
        StringBuffer padded = new StringBuffer();
        for (int i = digits.length(); i < nibbles; i++) {
            padded.append('0');
        }
        padded.append(digits);
        // Digits fill nibbles high then low, left to right. At precision 5, 1235 is padded to
        // 01235 and packs as 0x01 0x23 0x50, and the sign then makes the last byte 0x5D.
        for (int i = 0; i < nibbles; i++) {
            int digit = padded.charAt(i) - '0';
            packed[i / 2] |= (i % 2 == 0) ? digit << 4 : digit;
        }
        // C marks zero and positive values and D negative ones; D is also the only sign nibble the
        // reader above treats as negative.
        packed[packed.length - 1] |= value.signum() < 0 ? 0x0d : 0x0c;
        return packed;
    }
}
