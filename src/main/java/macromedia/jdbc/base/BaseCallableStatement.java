/*
 * Extends the prepared statement with output parameters addressed by 1-based index. Registering
 * stores a BaseParameter carrying the JDBC type as that index's output entry in the shared
 * parameters set. After execution each indexed getter finds the entry through getOutput, records
 * whether its value is null for wasNull, and lets BaseData convert it. Parameters addressed by
 * name aren't supported: every such method throws the exception built by notSupported, and so do
 * the getters for types with no conversion here.
 */
package macromedia.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.CallableStatement: output parameters are registered on the output side of the
 * parameter set, and the driver puts their values there when the call returns.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Set by each indexed getter from the value it reads, so it answers only for the most recent
     * getter; it is false until the first one runs.
     */
    private boolean wasNull;

    /**
     * The call text and the result set type and concurrency go to the prepared statement
     * unchanged; output entries are created only by registerOutParameter.
     */
    public BaseCallableStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        super(connection, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * The output entry starts with scale 0 and no value; registering the same index again creates
     * a fresh entry.
     */
    public void registerOutParameter(int index, int sqlType) throws SQLException {
        checkOpen();
        parameters.set(index, 2, new BaseParameter(sqlType, 0, null));
    }

    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        // The scale is set on the entry just created, so it has to come after that call, which
        // would otherwise leave it at 0.
        registerOutParameter(index, sqlType);
        parameters.getOutput(index).scale = scale;
    }

    /**
     * The value of a registered output parameter.
     */
    private BaseData getOutput(int index) throws SQLException {
        // A closed statement fails here, before any index check.
        checkOpen();
        // Index 0, an index past the parameter count, and a parameter that was never registered
        // all give exception 6007, with the index as its argument.
        if (index < 1 || index > parameters.count() || parameters.getOutput(index) == null) {
            throw exceptions.getException(6007, new String[] {String.valueOf(index)});
        }
        BaseData data = parameters.getOutput(index);
        // wasNull changes before any conversion, so it is updated even when the conversion that
        // follows throws.
        wasNull = data.data == null;
        return data;
    }

    /**
     * Doesn't check that the statement is open; it only reports the flag the last getter left.
     */
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    /**
     * The conversion rules for each type, including what a null value gives, live in BaseData;
     * these getters only add the index check and the wasNull update.
     */
    public String getString(int index) throws SQLException {
        return getOutput(index).getString(-1, exceptions);
    }

    public boolean getBoolean(int index) throws SQLException {
        // For primitive results, call wasNull afterwards to tell a SQL NULL from a real value.
        return getOutput(index).getBoolean(exceptions);
    }

    public byte getByte(int index) throws SQLException {
        // getByte and getShort follow the same path: index check, wasNull update, then conversion
        // by BaseData.
        return getOutput(index).getByte(exceptions);
    }

    public short getShort(int index) throws SQLException {
        return getOutput(index).getShort(exceptions);
    }

    public int getInt(int index) throws SQLException {
        return getOutput(index).getInteger(exceptions);
    }

    public long getLong(int index) throws SQLException {
        return getOutput(index).getLong(exceptions);
    }

    public float getFloat(int index) throws SQLException {
        return getOutput(index).getFloat(exceptions);
    }

    public double getDouble(int index) throws SQLException {
        return getOutput(index).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int index) throws SQLException {
        // getBigDecimal(int, int) below also ends up here.
        return getOutput(index).getBigDecimal(exceptions);
    }

    public byte[] getBytes(int index) throws SQLException {
        return getOutput(index).getBytes(-1, exceptions);
    }

    public Date getDate(int index) throws SQLException {
        // Dates, times and timestamps are converted without a Calendar, and the Calendar overloads
        // below reach the same methods.
        return getOutput(index).getDate(exceptions);
    }

    public Time getTime(int index) throws SQLException {
        return getOutput(index).getTime(exceptions);
    }

    public Timestamp getTimestamp(int index) throws SQLException {
        return getOutput(index).getTimestamp(exceptions);
    }

    public Object getObject(int index) throws SQLException {
        // getObject passes the connection, as getBlob and getClob do, and BaseData chooses the
        // Java type of the result.
        return getOutput(index).getObject(connection, exceptions);
    }

    public Blob getBlob(int index) throws SQLException {
        // The Blob and Clob results are built by BaseData with this statement's connection.
        return getOutput(index).getBlob(connection, exceptions);
    }

    public Clob getClob(int index) throws SQLException {
        return getOutput(index).getClob(connection, exceptions);
    }

    /**
     * Each unsupported call builds a new exception 6011 from the statement's exceptions.
     */
    private SQLException notSupported() {
        return exceptions.getException(6011);
    }

    /**
     * The scale argument is ignored; the value keeps whatever scale BaseData gives it.
     */
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException { return getBigDecimal(index); }
    /**
     * The Calendar overloads ignore cal and return the same values as the plain getters.
     */
    public Date getDate(int index, Calendar cal) throws SQLException { return getDate(index); }
    public Time getTime(int index, Calendar cal) throws SQLException { return getTime(index); }
    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { return getTimestamp(index); }
    /**
     * Reads through getOutput like the typed getters, so it also updates wasNull.
     */
    public Reader getCharacterStream(int index) throws SQLException { return getOutput(index).getCharacterStreamReader(-1, connection, exceptions); }
    /**
     * Type maps and class-typed getObject throw even for registered parameters, without checking
     * the index.
     */
    public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public <T> T getObject(int index, Class<T> type) throws SQLException { throw notSupported(); }
    /**
     * These getters throw before looking at the index, so they never change wasNull.
     */
    public Ref getRef(int index) throws SQLException { throw notSupported(); }
    public Array getArray(int index) throws SQLException { throw notSupported(); }
    public URL getURL(int index) throws SQLException { throw notSupported(); }
    public RowId getRowId(int index) throws SQLException { throw notSupported(); }
    public NClob getNClob(int index) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(int index) throws SQLException { throw notSupported(); }
    public String getNString(int index) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(int index) throws SQLException { throw notSupported(); }
    /**
     * typeName is ignored, and the parameter is registered by its JDBC type alone.
     */
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException { registerOutParameter(index, sqlType); }
    /**
     * From here on, every registration, setter and getter that takes a parameter name throws.
     */
    public void registerOutParameter(String name, int sqlType) throws SQLException { throw notSupported(); }
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw notSupported(); }
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw notSupported(); }
    public URL getURL(String name) throws SQLException { throw notSupported(); }
    /**
     * Because setting by name throws, parameters can be set only through the index-based setters
     * of PreparedStatement.
     */
    public void setURL(String name, URL val) throws SQLException { throw notSupported(); }
    public void setNull(String name, int sqlType) throws SQLException { throw notSupported(); }
    public void setBoolean(String name, boolean x) throws SQLException { throw notSupported(); }
    public void setByte(String name, byte x) throws SQLException { throw notSupported(); }
    public void setShort(String name, short x) throws SQLException { throw notSupported(); }
    public void setInt(String name, int x) throws SQLException { throw notSupported(); }
    public void setLong(String name, long x) throws SQLException { throw notSupported(); }
    public void setFloat(String name, float x) throws SQLException { throw notSupported(); }
    public void setDouble(String name, double x) throws SQLException { throw notSupported(); }
    public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw notSupported(); }
    public void setString(String name, String x) throws SQLException { throw notSupported(); }
    public void setBytes(String name, byte[] x) throws SQLException { throw notSupported(); }
    public void setDate(String name, Date x) throws SQLException { throw notSupported(); }
    public void setTime(String name, Time x) throws SQLException { throw notSupported(); }
    public void setTimestamp(String name, Timestamp x) throws SQLException { throw notSupported(); }
    public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException { throw notSupported(); }
    public void setObject(String name, Object x, int targetSqlType) throws SQLException { throw notSupported(); }
    public void setObject(String name, Object x) throws SQLException { throw notSupported(); }
    public void setCharacterStream(String name, Reader reader, int length) throws SQLException { throw notSupported(); }
    public void setDate(String name, Date x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setTime(String name, Time x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw notSupported(); }
    public void setNull(String name, int sqlType, String typeName) throws SQLException { throw notSupported(); }
    /**
     * Named getters throw without reading any parameter, so wasNull keeps its last value.
     */
    public String getString(String name) throws SQLException { throw notSupported(); }
    public boolean getBoolean(String name) throws SQLException { throw notSupported(); }
    public byte getByte(String name) throws SQLException { throw notSupported(); }
    public short getShort(String name) throws SQLException { throw notSupported(); }
    public int getInt(String name) throws SQLException { throw notSupported(); }
    public long getLong(String name) throws SQLException { throw notSupported(); }
    public float getFloat(String name) throws SQLException { throw notSupported(); }
    public double getDouble(String name) throws SQLException { throw notSupported(); }
    public byte[] getBytes(String name) throws SQLException { throw notSupported(); }
    public Date getDate(String name) throws SQLException { throw notSupported(); }
    public Time getTime(String name) throws SQLException { throw notSupported(); }
    public Timestamp getTimestamp(String name) throws SQLException { throw notSupported(); }
    public Object getObject(String name) throws SQLException { throw notSupported(); }
    public BigDecimal getBigDecimal(String name) throws SQLException { throw notSupported(); }
    public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public <T> T getObject(String name, Class<T> type) throws SQLException { throw notSupported(); }
    public Ref getRef(String name) throws SQLException { throw notSupported(); }
    /**
     * getBlob and getClob by name throw as well, although the indexed forms work.
     */
    public Blob getBlob(String name) throws SQLException { throw notSupported(); }
    public Clob getClob(String name) throws SQLException { throw notSupported(); }
    public Array getArray(String name) throws SQLException { throw notSupported(); }
    public Date getDate(String name, Calendar cal) throws SQLException { throw notSupported(); }
    public Time getTime(String name, Calendar cal) throws SQLException { throw notSupported(); }
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { throw notSupported(); }
    public RowId getRowId(String name) throws SQLException { throw notSupported(); }
    public void setRowId(String name, RowId x) throws SQLException { throw notSupported(); }
    public void setNString(String name, String value) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(String name, Reader value, long length) throws SQLException { throw notSupported(); }
    public void setNClob(String name, NClob value) throws SQLException { throw notSupported(); }
    /**
     * Stream and LOB setters by name throw, whether or not a length is given.
     */
    public void setClob(String name, Reader reader, long length) throws SQLException { throw notSupported(); }
    public void setBlob(String name, InputStream inputStream, long length) throws SQLException { throw notSupported(); }
    public void setNClob(String name, Reader reader, long length) throws SQLException { throw notSupported(); }
    public NClob getNClob(String name) throws SQLException { throw notSupported(); }
    public void setSQLXML(String name, SQLXML xmlObject) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(String name) throws SQLException { throw notSupported(); }
    public String getNString(String name) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(String name) throws SQLException { throw notSupported(); }
    /**
     * The named character stream getter throws; only the indexed form reads the output entry.
     */
    public Reader getCharacterStream(String name) throws SQLException { throw notSupported(); }
    public void setBlob(String name, Blob x) throws SQLException { throw notSupported(); }
    public void setClob(String name, Clob x) throws SQLException { throw notSupported(); }
    public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void setCharacterStream(String name, Reader reader, long length) throws SQLException { throw notSupported(); }
    public void setAsciiStream(String name, InputStream x) throws SQLException { throw notSupported(); }
    public void setBinaryStream(String name, InputStream x) throws SQLException { throw notSupported(); }
    public void setCharacterStream(String name, Reader reader) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(String name, Reader value) throws SQLException { throw notSupported(); }
    public void setClob(String name, Reader reader) throws SQLException { throw notSupported(); }
    public void setBlob(String name, InputStream inputStream) throws SQLException { throw notSupported(); }
    public void setNClob(String name, Reader reader) throws SQLException { throw notSupported(); }
}
