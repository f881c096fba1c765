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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * java.sql.PreparedStatement: the SQL is handed to the implementation statement once, and each
 * execution sends the current parameter set.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseSQL sql;

    protected BaseParameters parameters;

    private ArrayList<BaseParameters> batch = new ArrayList<BaseParameters>();

    public BasePreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        super(connection, resultSetType, resultSetConcurrency);
        this.sql = createSQL(sql);
        implStatement.setSQL(this.sql);
        parameters = new BaseParameters(this.sql.getParameterCount(), exceptions);
    }

    public BaseParameters getParameters() {
        return parameters;
    }

    protected void setParameter(int index, int sqlType, int type, Object value) throws SQLException {
        checkOpen();
        BaseParameter parameter = new BaseParameter(sqlType, type, null);
        if (type == 0) {
            parameter.setData(value);
        } else {
            parameter.data = value;
        }
        parameters.set(index, 1, parameter);
    }

    /**
     * Runs the statement with the given parameter set.
     */
    protected boolean execute(BaseParameters parameterSet) throws SQLException {
        checkOpen();
        clearResults();
        warnings.clear();
        for (int i = 1; i <= parameterSet.count(); i++) {
            if (parameterSet.getInput(i) == null && parameterSet.getOutput(i) == null) {
                throw exceptions.getException(6010, new String[] {String.valueOf(i)});
            }
        }
        Vector<BaseParameters> sets = new Vector<BaseParameters>();
        sets.addElement(parameterSet);
        implStatement.parameterSets = sets;
        implStatement.execute();
        return nextResult();
    }

    public boolean execute() throws SQLException {
        return execute(parameters);
    }

    public ResultSet executeQuery() throws SQLException {
        if (!execute()) {
            throw exceptions.getException(6014);
        }
        return currentResultSet;
    }

    public int executeUpdate() throws SQLException {
        if (execute()) {
            throw exceptions.getException(6015);
        }
        return Math.max(updateCount, 0);
    }

    public void addBatch() throws SQLException {
        checkOpen();
        batch.add(parameters.copy());
    }

    public void clearBatch() throws SQLException {
        batch.clear();
    }

    public int[] executeBatch() throws SQLException {
        int[] counts = new int[batch.size()];
        java.util.Arrays.fill(counts, -1);
        try {
            for (int i = 0; i < counts.length; i++) {
                if (execute(batch.get(i))) {
                    throw exceptions.getException(6015);
                }
                counts[i] = Math.max(updateCount, 0);
            }
        } catch (SQLException e) {
            throw batchFailed(counts, e);
        } finally {
            batch.clear();
        }
        return counts;
    }

    public void clearParameters() throws SQLException {
        parameters = new BaseParameters(parameters.count(), exceptions);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        if (sql.getType() != 1) {
            return null;
        }
        return new BaseResultSetMetaData(implStatement.describeColumns(null), connection.implConnection);
    }

    public void setNull(int index, int sqlType) throws SQLException {
        setParameter(index, sqlType, 0, null);
    }

    public void setBoolean(int index, boolean x) throws SQLException {
        setParameter(index, Types.BIT, 9, Boolean.valueOf(x));
    }

    public void setByte(int index, byte x) throws SQLException {
        setParameter(index, Types.TINYINT, 1, Byte.valueOf(x));
    }

    public void setShort(int index, short x) throws SQLException {
        setParameter(index, Types.SMALLINT, 3, Short.valueOf(x));
    }

    public void setInt(int index, int x) throws SQLException {
        setParameter(index, Types.INTEGER, 4, Integer.valueOf(x));
    }

    public void setLong(int index, long x) throws SQLException {
        setParameter(index, Types.BIGINT, 5, Long.valueOf(x));
    }

    public void setFloat(int index, float x) throws SQLException {
        setParameter(index, Types.REAL, 6, Float.valueOf(x));
    }

    public void setDouble(int index, double x) throws SQLException {
        setParameter(index, Types.DOUBLE, 7, Double.valueOf(x));
    }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        setParameter(index, Types.DECIMAL, 8, x);
        if (x != null) {
            parameters.getInput(index).scale = x.scale();
        }
    }

    public void setString(int index, String x) throws SQLException {
        setParameter(index, Types.VARCHAR, 10, x);
    }

    public void setBytes(int index, byte[] x) throws SQLException {
        setParameter(index, Types.VARBINARY, 2, x);
    }

    public void setDate(int index, Date x) throws SQLException {
        setParameter(index, Types.DATE, 11, x);
    }

    public void setTime(int index, Time x) throws SQLException {
        setParameter(index, Types.TIME, 12, x);
    }

    public void setTimestamp(int index, Timestamp x) throws SQLException {
        setParameter(index, Types.TIMESTAMP, 13, x);
    }

    public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
        setParameter(index, Types.LONGVARCHAR, 15, x == null ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
        setParameter(index, Types.LONGVARBINARY, 14, x == null ? null : new BaseInputStreamWrapper(x, length));
    }

    public void setCharacterStream(int index, Reader x, int length) throws SQLException {
        setParameter(index, Types.LONGVARCHAR, 18, x == null ? null : new BaseCharacterStreamWrapper(x, length));
    }

    public void setBlob(int index, Blob x) throws SQLException {
        setParameter(index, Types.BLOB, 19, x);
    }

    public void setClob(int index, Clob x) throws SQLException {
        setParameter(index, Types.CLOB, 20, x);
    }

    public void setObject(int index, Object x) throws SQLException {
        int sqlType = Types.OTHER;
        if (x instanceof String) {
            sqlType = Types.VARCHAR;
        } else if (x instanceof Integer) {
            sqlType = Types.INTEGER;
        } else if (x instanceof Short) {
            sqlType = Types.SMALLINT;
        } else if (x instanceof Long) {
            sqlType = Types.BIGINT;
        } else if (x instanceof BigDecimal) {
            setBigDecimal(index, (BigDecimal) x);
            return;
        } else if (x instanceof Float) {
            sqlType = Types.REAL;
        } else if (x instanceof Double) {
            sqlType = Types.DOUBLE;
        } else if (x instanceof Boolean) {
            sqlType = Types.BIT;
        } else if (x instanceof Byte) {
            sqlType = Types.TINYINT;
        } else if (x instanceof byte[]) {
            sqlType = Types.VARBINARY;
        } else if (x instanceof Timestamp) {
            sqlType = Types.TIMESTAMP;
        } else if (x instanceof Time) {
            sqlType = Types.TIME;
        } else if (x instanceof Date) {
            sqlType = Types.DATE;
        } else if (x instanceof Blob) {
            sqlType = Types.BLOB;
        } else if (x instanceof Clob) {
            sqlType = Types.CLOB;
        } else if (x == null) {
            sqlType = Types.NULL;
        }
        setParameter(index, sqlType, 0, x);
    }

    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        setParameter(index, targetSqlType, 0, x);
    }

    public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException {
        setParameter(index, targetSqlType, 0, x);
        parameters.getInput(index).scale = scale;
    }

    public void setNull(int index, int sqlType, String typeName) throws SQLException { setNull(index, sqlType); }
    public void setDate(int index, Date x, Calendar cal) throws SQLException { setDate(index, x); }
    public void setTime(int index, Time x, Calendar cal) throws SQLException { setTime(index, x); }
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { setTimestamp(index, x); }
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { setAsciiStream(index, x, (int) length); }
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { setBinaryStream(index, x, (int) length); }
    public void setCharacterStream(int index, Reader x, long length) throws SQLException { setCharacterStream(index, x, (int) length); }
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw exceptions.getException(6011); }
    public void setAsciiStream(int index, InputStream x) throws SQLException { throw exceptions.getException(6011); }
    public void setBinaryStream(int index, InputStream x) throws SQLException { throw exceptions.getException(6011); }
    public void setCharacterStream(int index, Reader x) throws SQLException { throw exceptions.getException(6011); }
    public void setRef(int index, Ref x) throws SQLException { throw exceptions.getException(6011); }
    public void setArray(int index, Array x) throws SQLException { throw exceptions.getException(6011); }
    public void setURL(int index, URL x) throws SQLException { throw exceptions.getException(6011); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw exceptions.getException(6011); }
    public void setRowId(int index, RowId x) throws SQLException { throw exceptions.getException(6011); }
    public void setNString(int index, String value) throws SQLException { throw exceptions.getException(6011); }
    public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw exceptions.getException(6011); }
    public void setNCharacterStream(int index, Reader value) throws SQLException { throw exceptions.getException(6011); }
    public void setNClob(int index, NClob value) throws SQLException { throw exceptions.getException(6011); }
    public void setNClob(int index, Reader reader, long length) throws SQLException { throw exceptions.getException(6011); }
    public void setNClob(int index, Reader reader) throws SQLException { throw exceptions.getException(6011); }
    public void setClob(int index, Reader reader, long length) throws SQLException { throw exceptions.getException(6011); }
    public void setClob(int index, Reader reader) throws SQLException { throw exceptions.getException(6011); }
    public void setBlob(int index, InputStream inputStream, long length) throws SQLException { throw exceptions.getException(6011); }
    public void setBlob(int index, InputStream inputStream) throws SQLException { throw exceptions.getException(6011); }
    public void setSQLXML(int index, SQLXML xmlObject) throws SQLException { throw exceptions.getException(6011); }
}
