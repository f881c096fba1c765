package macromedia.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only java.sql.ResultSet over a driver's BaseImplResultSet.
 */
public class BaseResultSet implements ResultSet {

    private static String footprint = "$Revision:   1.0  $";

    private BaseStatement statement;

    private BaseImplResultSet implResultSet;

    private BaseColumns columns;

    private BaseWarnings warnings;

    private BaseExceptions exceptions;

    private boolean closed;

    private boolean onRow;

    private boolean afterLast;

    private int row;

    private int fetchSize;

    private boolean wasNull;

    public BaseResultSet(BaseStatement statement, BaseImplResultSet implResultSet, BaseColumns columns,
            BaseWarnings warnings) {
        this.statement = statement;
        this.implResultSet = implResultSet;
        this.columns = columns;
        this.warnings = warnings;
        this.exceptions = statement.exceptions;
    }

    public BaseImplResultSet getImplResultSet() {
        return implResultSet;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(6009);
        }
    }

    public boolean next() throws SQLException {
        checkOpen();
        int maxRows = statement.implStatement.getMaxRows();
        if (afterLast || (maxRows > 0 && row >= maxRows)) {
            onRow = false;
        } else {
            onRow = implResultSet.fetchAtPosition(row + 1);
        }
        if (onRow) {
            row++;
        } else {
            afterLast = true;
        }
        return onRow;
    }

    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            implResultSet.close();
            if (statement.closeOnCompletion) {
                statement.close();
            }
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * The value of the 1-based column in the current row, asked for as the type code.
     */
    private BaseData getData(int column, int type) throws SQLException {
        checkOpen();
        if (!onRow) {
            throw exceptions.getException(6008);
        }
        if (column < 1 || column > columns.count(0)) {
            throw exceptions.getException(6003, new String[] {String.valueOf(column)});
        }
        BaseData data = implResultSet.getData(column, type);
        wasNull = data.data == null;
        return data;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    public int findColumn(String label) throws SQLException {
        checkOpen();
        int column = columns.findColumn(label);
        if (column == 0) {
            throw exceptions.getException(6013, new String[] {label});
        }
        return column;
    }

    public String getString(int column) throws SQLException {
        return getData(column, 10).getString(-1, exceptions);
    }

    public boolean getBoolean(int column) throws SQLException {
        return getData(column, 9).getBoolean(exceptions);
    }

    public byte getByte(int column) throws SQLException {
        return getData(column, 1).getByte(exceptions);
    }

    public short getShort(int column) throws SQLException {
        return getData(column, 3).getShort(exceptions);
    }

    public int getInt(int column) throws SQLException {
        return getData(column, 4).getInteger(exceptions);
    }

    public long getLong(int column) throws SQLException {
        return getData(column, 5).getLong(exceptions);
    }

    public float getFloat(int column) throws SQLException {
        return getData(column, 6).getFloat(exceptions);
    }

    public double getDouble(int column) throws SQLException {
        return getData(column, 7).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return getData(column, 8).getBigDecimal(exceptions);
    }

    public byte[] getBytes(int column) throws SQLException {
        return getData(column, 2).getBytes(-1, exceptions);
    }

    public Date getDate(int column) throws SQLException {
        return getData(column, 11).getDate(exceptions);
    }

    public Time getTime(int column) throws SQLException {
        return getData(column, 12).getTime(exceptions);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return getData(column, 13).getTimestamp(exceptions);
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        return getData(column, 15).getAsciiStream(-1, exceptions);
    }

    public InputStream getBinaryStream(int column) throws SQLException {
        return getData(column, 14).getBinaryStream(-1, statement.connection, exceptions);
    }

    public Reader getCharacterStream(int column) throws SQLException {
        return getData(column, 18).getCharacterStreamReader(-1, statement.connection, exceptions);
    }

    public Object getObject(int column) throws SQLException {
        return getData(column, 0).getObject(statement.connection, exceptions);
    }

    public Blob getBlob(int column) throws SQLException {
        return getData(column, 19).getBlob(statement.connection, exceptions);
    }

    public Clob getClob(int column) throws SQLException {
        return getData(column, 20).getClob(statement.connection, exceptions);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new BaseResultSetMetaData(columns, statement.connection.implConnection);
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.get();
    }

    public void clearWarnings() throws SQLException {
        warnings.clear();
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public void setFetchSize(int rows) throws SQLException {
        fetchSize = rows;
        implResultSet.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getRow() throws SQLException {
        return onRow ? row : 0;
    }

    public boolean isBeforeFirst() throws SQLException {
        return row == 0 && !afterLast;
    }

    public boolean isAfterLast() throws SQLException {
        return afterLast && row > 0;
    }

    public boolean isFirst() throws SQLException {
        return onRow && row == 1;
    }

    private SQLException notSupported() {
        return exceptions.getException(6011);
    }

    private SQLException readOnly() {
        return exceptions.getException(6011);
    }

    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException { return getBigDecimal(column); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label)); }
    public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }
    public InputStream getUnicodeStream(int column) throws SQLException { throw notSupported(); }
    public InputStream getUnicodeStream(String label) throws SQLException { throw notSupported(); }
    public String getCursorName() throws SQLException { throw notSupported(); }
    public boolean isLast() throws SQLException { throw notSupported(); }
    public void beforeFirst() throws SQLException { throw notSupported(); }
    public void afterLast() throws SQLException { throw notSupported(); }
    public boolean first() throws SQLException { throw notSupported(); }
    public boolean last() throws SQLException { throw notSupported(); }
    public boolean absolute(int row) throws SQLException { throw notSupported(); }
    public boolean relative(int rows) throws SQLException { throw notSupported(); }
    public boolean previous() throws SQLException { throw notSupported(); }
    public void setFetchDirection(int direction) throws SQLException { }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public <T> T getObject(int column, Class<T> type) throws SQLException { throw notSupported(); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { throw notSupported(); }
    public Ref getRef(int column) throws SQLException { throw notSupported(); }
    public Ref getRef(String label) throws SQLException { throw notSupported(); }
    public Array getArray(int column) throws SQLException { throw notSupported(); }
    public Array getArray(String label) throws SQLException { throw notSupported(); }
    public URL getURL(int column) throws SQLException { throw notSupported(); }
    public URL getURL(String label) throws SQLException { throw notSupported(); }
    public RowId getRowId(int column) throws SQLException { throw notSupported(); }
    public RowId getRowId(String label) throws SQLException { throw notSupported(); }
    public NClob getNClob(int column) throws SQLException { throw notSupported(); }
    public NClob getNClob(String label) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(int column) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(String label) throws SQLException { throw notSupported(); }
    public String getNString(int column) throws SQLException { throw notSupported(); }
    public String getNString(String label) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(int column) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(String label) throws SQLException { throw notSupported(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) { return iface.cast(this); } throw notSupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public void updateNull(int column) throws SQLException { throw readOnly(); }
    public void updateNull(String label) throws SQLException { throw readOnly(); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw readOnly(); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int column, byte x) throws SQLException { throw readOnly(); }
    public void updateByte(String label, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int column, short x) throws SQLException { throw readOnly(); }
    public void updateShort(String label, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int column, int x) throws SQLException { throw readOnly(); }
    public void updateInt(String label, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int column, long x) throws SQLException { throw readOnly(); }
    public void updateLong(String label, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int column, float x) throws SQLException { throw readOnly(); }
    public void updateFloat(String label, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int column, double x) throws SQLException { throw readOnly(); }
    public void updateDouble(String label, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw readOnly(); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int column, Date x) throws SQLException { throw readOnly(); }
    public void updateDate(String label, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int column, Time x) throws SQLException { throw readOnly(); }
    public void updateTime(String label, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x, int scale) throws SQLException { throw readOnly(); }
    public void updateObject(int column, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(String label, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(int column, Ref x) throws SQLException { throw readOnly(); }
    public void updateRef(String label, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, Blob x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Clob x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(int column, Array x) throws SQLException { throw readOnly(); }
    public void updateArray(String label, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int column, RowId x) throws SQLException { throw readOnly(); }
    public void updateRowId(String label, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int column, String x) throws SQLException { throw readOnly(); }
    public void updateNString(String label, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int column, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBlob(String label, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateClob(String label, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int column, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String label, Reader x) throws SQLException { throw readOnly(); }
}
