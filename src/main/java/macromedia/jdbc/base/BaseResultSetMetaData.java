/*
 * Exposes the column descriptions of one result through the JDBC metadata interface. Every
 * per-column call first goes through the private column lookup, which checks the 1-based index
 * against the column count and throws a driver exception when it is out of range. Most answers are
 * read straight from the BaseColumn fields. The class name and the case-sensitive and signed
 * answers are derived from the JDBC type code instead. Auto-increment is worked out lazily: the
 * connection is asked once per column, on the first call.
 */
package macromedia.jdbc.base;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * java.sql.ResultSetMetaData over the column descriptions of a result.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {

    private static String footprint = "$Revision:   1.0  $";

    private BaseColumns columns;

    private BaseImplConnection implConnection;

    public BaseResultSetMetaData(BaseColumns columns, BaseImplConnection implConnection) {
        this.columns = columns;
        this.implConnection = implConnection;
    }

    /**
     * Valid indexes run from 1 to the same count(0) that getColumnCount reports; 0 or count + 1
     * throws the exception for code 6003 with the index as text. Every public per-column method
     * calls this first, so even the fixed answers reject a bad index.
     */
    private BaseColumn column(int column) throws SQLException {
        if (column < 1 || column > columns.count(0)) {
            throw implConnection.exceptions.getException(6003, new String[] {String.valueOf(column)});
        }
        return columns.get(column);
    }

    public int getColumnCount() throws SQLException {
        return columns.count(0);
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        BaseColumn c = column(column);
        // The flag marks a column whose auto-increment status was not settled when the columns
        // were described. The connection fills it in on the first call, and clearing the flag
        // afterwards keeps later calls from repeating that work.
        if (c.isAutoIncrementDeterminedPostDescribe) {
            implConnection.fixupAutoIncrement(c);
            c.isAutoIncrementDeterminedPostDescribe = false;
        }
        return c.isAutoIncrement;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        int type = column(column).type;
        // Only the four character types listed give true; numeric, date, binary and all other
        // types give false.
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
    }

    public boolean isSigned(int column) throws SQLException {
        // The numeric types listed are reported as signed; every other type code, including
        // character and date types, is unsigned.
        switch (column(column).type) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public int isNullable(int column) throws SQLException {
        return column(column).isNullable;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).displaySize;
    }

    public String getColumnLabel(int column) throws SQLException {
        BaseColumn c = column(column);
        // A column without a label falls back to its name, so the label is null only when both are
        // null.
        return c.label != null ? c.label : c.name;
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).name;
    }

    public String getSchemaName(int column) throws SQLException {
        return column(column).schemaName;
    }

    public String getTableName(int column) throws SQLException {
        return column(column).tableName;
    }

    public String getCatalogName(int column) throws SQLException {
        return column(column).catalogName;
    }

    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).type;
    }

    public String getColumnTypeName(int column) throws SQLException {
        BaseColumn c = column(column);
        // A type name supplied with the column wins over the one derived from the type code.
        if (c.typeName != null) {
            return c.typeName;
        }
        try {
            // Maps a standard type code to its JDBC name, for example Types.INTEGER to "INTEGER".
            // JDBCType.valueOf throws IllegalArgumentException for codes outside the standard set,
            // and such a code is then returned as its decimal text.
            return JDBCType.valueOf(c.type).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(c.type);
        }
    }

    public String getColumnClassName(int column) throws SQLException {
        // Maps the type code to the name of the Java class its values come back as. Any type not
        // listed here reports java.lang.String.
        switch (column(column).type) {
        case Types.SMALLINT:
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            // "[B" is the JVM class name of byte[].
            return "[B";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        default:
            return "java.lang.String";
        }
    }

    /**
     * These answers are fixed for every column; the call to column only validates the index.
     */
    public boolean isSearchable(int column) throws SQLException { column(column); return true; }
    public boolean isCurrency(int column) throws SQLException { column(column); return false; }
    public boolean isReadOnly(int column) throws SQLException { column(column); return true; }
    public boolean isWritable(int column) throws SQLException { column(column); return false; }
    public boolean isDefinitelyWritable(int column) throws SQLException { column(column); return false; }
    /**
     * Only this object itself can be unwrapped; any other interface throws the exception for code
     * 6011.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) { return iface.cast(this); } throw implConnection.exceptions.getException(6011); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
