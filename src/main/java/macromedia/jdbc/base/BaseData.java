/*
 * Wraps one value with an int type code and converts it on demand to the Java types the getters
 * ask for. setData(Object) derives the code from the value's class. The getters branch partly on
 * instanceof checks and partly on the code, so a code given to setData(int, Object) that disagrees
 * with the class changes which branch runs. Stream and reader values are read to their end when
 * converted, so most conversions can consume them only once. getCharacterStreamReader also
 * replaces a plain reader or ASCII stream with the String it read.
 */
package macromedia.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A value with its type code, and the conversions the JDBC getters ask for. Type codes: 1 Byte,
 * 2 byte[], 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 BigDecimal, 9 Boolean, 10 String,
 * 11 Date, 12 Time, 13 Timestamp, 14 binary stream, 15 ASCII stream, 18 character stream,
 * 19 BLOB, 20 CLOB. A maxLength of -1 means no limit.
 */
public class BaseData {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Indexed by type code and used only to name the source type in conversion errors; index 0 is
     * "null", and 14 to 17 all read "InputStream".
     */
    private static final String[] TYPE_NAMES = {"null", "Byte", "byte[]", "Short", "Integer", "Long", "Float",
        "Double", "BigDecimal", "Boolean", "String", "Date", "Time", "Timestamp", "InputStream", "InputStream",
        "InputStream", "InputStream", "Reader", "Blob", "Clob"};

    /**
     * Public and set directly by callers as well as by setData; nothing checks that it matches the
     * class of data.
     */
    public int type;

    public Object data;

    public BaseData() {
    }

    public BaseData(Object data) {
        setData(data);
    }

    public BaseData(int type, Object data) {
        setData(type, data);
    }

    public void setData(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Sets the value and takes its type code from its class; a null keeps the type code.
     */
    public void setData(Object data) {
        this.data = data;
        if (data instanceof Byte) {
            type = 1;
        } else if (data instanceof byte[]) {
            type = 2;
        } else if (data instanceof Short) {
            type = 3;
        } else if (data instanceof Integer) {
            type = 4;
        } else if (data instanceof Long) {
            type = 5;
        } else if (data instanceof Float) {
            type = 6;
        } else if (data instanceof Double) {
            type = 7;
        } else if (data instanceof BigDecimal) {
            type = 8;
        } else if (data instanceof Boolean) {
            type = 9;
        } else if (data instanceof String) {
            type = 10;
        } else if (data instanceof Timestamp) {
            type = 13;
        } else if (data instanceof Time) {
            type = 12;
        } else if (data instanceof Date) {
            type = 11;
        } else if (data instanceof InputStream) {
            type = 14;
        } else if (data instanceof Reader) {
            type = 18;
        } else if (data instanceof Blob || data instanceof BaseImplBlob) {
            type = 19;
        } else if (data instanceof Clob || data instanceof BaseImplClob) {
            type = 20;
        }
    }

    private SQLException cannotConvert(String target, BaseExceptions exceptions) {
        // A code outside the name table, such as -1 or 21, is reported as its number rather than
        // failing with an index error.
        String from = (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : String.valueOf(type);
        return exceptions.getException(6006, new String[] {from, target});
    }

    /**
     * Reads 4096 chars at a time until read returns no data; the reader is left open.
     */
    private static String readAll(Reader reader) throws IOException {
        StringBuffer text = new StringBuffer();
        char[] chars = new char[4096];
        int count;
        while ((count = reader.read(chars)) > 0) {
            text.append(chars, 0, count);
        }
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * A null value gives null whatever the limit; maxLength counts chars of the converted text,
     * and -1 means no limit.
     */
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        String s;
        try {
            if (data instanceof BigDecimal) {
                s = ((BigDecimal) data).toPlainString();
            } else if (data instanceof byte[]) {
                StringBuffer hex = new StringBuffer();
                for (byte b : (byte[]) data) {
                    // Two lower-case hex digits per byte: OR-ing 0x100 forces three digits, and
                    // the first is dropped, so byte 0x0A gives "10a" then "0a" and byte -1 gives
                    // "1ff" then "ff".
                    hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
                }
                s = hex.toString();
            } else if (type == 15) {
                s = new String(readAll((InputStream) data), StandardCharsets.ISO_8859_1);
            } else if (data instanceof Reader || type == 20) {
                s = readAll(getCharacterStreamReader(-1, null, exceptions));
            } else if (data instanceof InputStream || type == 19) {
                // Binary streams and BLOBs are read to bytes and rendered through the byte[]
                // branch, so the text is hex and the limit applies to the hex digits.
                return new BaseData(2, getBytes(-1, exceptions)).getString(maxLength, exceptions);
            } else {
                s = data.toString();
            }
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
        // For example "abcdef" with maxLength 4 gives "abcd"; with -1 it is returned whole.
        return (maxLength >= 0 && s.length() > maxLength) ? s.substring(0, maxLength) : s;
    }

    /**
     * Null reads as false. Numbers are true when not zero, so 0.5 gives true. Strings are trimmed
     * and accept only "1", "0" and "true" or "false" in any case; "yes" throws.
     */
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return false;
        }
        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        }
        if (data instanceof Number) {
            return ((Number) data).doubleValue() != 0;
        }
        if (data instanceof String) {
            String s = ((String) data).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equals("0") || s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw cannotConvert("Boolean", exceptions);
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        if (data instanceof BigDecimal) {
            return (BigDecimal) data;
        }
        // Going through toString keeps the short decimal form, so 0.1f gives 0.1 and not the exact
        // binary value of the float.
        if (data instanceof Float || data instanceof Double) {
            return new BigDecimal(data.toString());
        }
        // The remaining Number types set by setData (Byte, Short, Integer, Long) fit a long
        // exactly.
        if (data instanceof Number) {
            return BigDecimal.valueOf(((Number) data).longValue());
        }
        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (data instanceof String) {
            try {
                return new BigDecimal(((String) data).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw cannotConvert("BigDecimal", exceptions);
    }

    /**
     * The range check runs on the exact decimal before truncation, so for a byte 127.5 and 128
     * both throw, while 12.9 gives 12 and -0.5 gives 0. Null gives 0.
     */
    private long getWhole(long min, long max, String target, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return 0;
        }
        BigDecimal value = getBigDecimal(exceptions);
        if (value.compareTo(BigDecimal.valueOf(min)) < 0 || value.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw cannotConvert(target, exceptions);
        }
        return value.longValue();
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException {
        return (byte) getWhole(Byte.MIN_VALUE, Byte.MAX_VALUE, "Byte", exceptions);
    }

    public short getShort(BaseExceptions exceptions) throws SQLException {
        return (short) getWhole(Short.MIN_VALUE, Short.MAX_VALUE, "Short", exceptions);
    }

    public int getInteger(BaseExceptions exceptions) throws SQLException {
        return (int) getWhole(Integer.MIN_VALUE, Integer.MAX_VALUE, "Integer", exceptions);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException {
        return getWhole(Long.MIN_VALUE, Long.MAX_VALUE, "Long", exceptions);
    }

    /**
     * Numbers convert directly; strings and booleans go through getBigDecimal, so "1e3" gives
     * 1000.0 and true gives 1.0.
     */
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return 0;
        }
        if (data instanceof Number) {
            return ((Number) data).doubleValue();
        }
        return getBigDecimal(exceptions).doubleValue();
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        // Narrowed with a plain cast and no range check, so a double beyond the float range
        // becomes infinity.
        return (float) getDouble(exceptions);
    }

    public Date getDate(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        // Trusts the code: a type 11 value is cast to Date without an instanceof check.
        if (type == 11) {
            return (Date) data;
        }
        if (data instanceof Timestamp) {
            return Date.valueOf(((Timestamp) data).toLocalDateTime().toLocalDate());
        }
        try {
            if (data instanceof String) {
                String s = ((String) data).trim();
                // A string longer than the 10 characters of yyyy-mm-dd is parsed as a full
                // timestamp and only its date part kept; a java.sql.Time value falls through and
                // throws.
                return s.length() > 10 ? Date.valueOf(Timestamp.valueOf(s).toLocalDateTime().toLocalDate()) : Date.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw cannotConvert("Date", exceptions);
    }

    public Time getTime(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        if (type == 12) {
            return (Time) data;
        }
        if (data instanceof Timestamp) {
            return Time.valueOf(((Timestamp) data).toLocalDateTime().toLocalTime());
        }
        try {
            if (data instanceof String) {
                String s = ((String) data).trim();
                // A string longer than the 8 characters of hh:mm:ss is parsed as a full timestamp
                // and only its time of day kept.
                return s.length() > 8 ? Time.valueOf(Timestamp.valueOf(s).toLocalDateTime().toLocalTime()) : Time.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw cannotConvert("Time", exceptions);
    }

    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        if (data instanceof Timestamp) {
            return (Timestamp) data;
        }
        // Date and Time values keep their epoch milliseconds.
        if (data instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) data).getTime());
        }
        try {
            if (data instanceof String) {
                String s = ((String) data).trim();
                // A string of exactly 10 characters is read as a date at local midnight; any other
                // length must be in full timestamp form.
                return s.length() == 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw cannotConvert("Timestamp", exceptions);
    }

    /**
     * A byte[] value is returned as the same array unless it must be cut. Streams are read to
     * their end, and a BLOB is fetched whole; its length is cast to int.
     */
    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        byte[] bytes;
        try {
            if (data instanceof byte[]) {
                bytes = (byte[]) data;
            } else if (data instanceof InputStream) {
                bytes = readAll((InputStream) data);
            } else if (type == 19) {
                Blob blob = getBlob(null, exceptions);
                bytes = blob.getBytes(1, (int) blob.length());
            } else {
                throw cannotConvert("byte[]", exceptions);
            }
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
        return (maxLength >= 0 && bytes.length > maxLength) ? java.util.Arrays.copyOf(bytes, maxLength) : bytes;
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        if (data == null) {
            return null;
        }
        // The stored stream is handed out as is only when there is no limit; a limit forces the
        // bytes to be read and cut first.
        if (data instanceof InputStream && maxLength < 0) {
            return (InputStream) data;
        }
        if (type == 19 && maxLength < 0) {
            return getBlob(connection, exceptions).getBinaryStream();
        }
        return new ByteArrayInputStream(getBytes(maxLength, exceptions));
    }

    public InputStream getAsciiStream(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        // Any other value is rendered by getString and encoded as ISO-8859-1, so byte values come
        // back as hex text and chars outside that set become '?'.
        if (type == 15 && maxLength < 0) {
            return (InputStream) data;
        }
        return new ByteArrayInputStream(getString(maxLength, exceptions).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The value as a character stream that knows its length.
     */
    public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        if (data == null) {
            return null;
        }
        // Only a BaseCharacterStreamWrapper already carries its length, so only it passes through
        // unchanged, and only when there is no limit.
        if (data instanceof BaseCharacterStreamWrapper && maxLength < 0) {
            return (Reader) data;
        }
        try {
            // A CLOB's stream is wrapped with the length the CLOB reports, without reading it.
            if (type == 20 && maxLength < 0) {
                Clob clob = getClob(connection, exceptions);
                return new BaseCharacterStreamWrapper(clob.getCharacterStream(), clob.length());
            }
            // The ASCII stream or reader is read to its end and kept as a String with code 10. Its
            // length is then known, and the value can be read again.
            if (type == 15 && maxLength < 0) {
                String s = readAll(new InputStreamReader((InputStream) data, StandardCharsets.ISO_8859_1));
                data = s;
                type = 10;
            } else if (data instanceof Reader && maxLength < 0) {
                String s = readAll((Reader) data);
                data = s;
                type = 10;
            }
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
        // Every other path, including any limited request, builds the text with getString and
        // wraps it with its char count.
        String s = getString(maxLength, exceptions);
        return new BaseCharacterStreamWrapper(new StringReader(s), s.length());
    }

    public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        if (data instanceof Blob) {
            return (Blob) data;
        }
        // Each call wraps the BaseImplBlob in a new BaseBlob built with the blob's own exceptions
        // object, not the one passed in.
        if (data instanceof BaseImplBlob) {
            return new BaseBlob((BaseImplBlob) data, ((BaseImplBlob) data).exceptions);
        }
        throw cannotConvert("Blob", exceptions);
    }

    public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data == null) {
            return null;
        }
        if (data instanceof Clob) {
            return (Clob) data;
        }
        if (data instanceof BaseImplClob) {
            return new BaseClob((BaseImplClob) data, ((BaseImplClob) data).exceptions);
        }
        throw cannotConvert("Clob", exceptions);
    }

    /**
     * The value as the object ResultSet.getObject returns.
     */
    public Object getObject(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        // BLOB and CLOB codes return the java.sql wrappers, and Byte and Short values are widened
        // to Integer; everything else is the stored object itself.
        if (type == 19) {
            return getBlob(connection, exceptions);
        }
        if (type == 20) {
            return getClob(connection, exceptions);
        }
        if (type == 1) {
            return Integer.valueOf(((Byte) data).intValue());
        }
        if (type == 3 && data != null) {
            return Integer.valueOf(((Short) data).intValue());
        }
        return data;
    }
}
