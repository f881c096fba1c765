/*
 * Holds one column of a TDS reply: metaData has the format read from a row or parameter format
 * token, and data has the value of the current row with its BaseData type code in baseDataType.
 * isLongColumn tells TEXT and IMAGE columns apart from all others by the native type alone.
 */
package macromedia.jdbc.sybase;

import macromedia.jdbc.base.BaseColumn;
import macromedia.jdbc.base.BaseData;

/**
 * A column of a TDS result: its format and the value read for the current row. The value of a
 * TEXT or IMAGE column is kept in a UtilPagedTempBuffer.
 */
public class SybaseColumn {

    private static String footprint = "$Revision:   1.0  $";

    /** TDS data types of the long columns. */
    public static final int TEXT = 35;

    public static final int IMAGE = 34;

    /**
     * The format of a column as the row format token gives it.
     */
    public static class MetaData extends BaseColumn {

        /** The TDS data type. */
        public int nativeType;

        /** The declared length in bytes, or the length field's size. */
        public int length;
    }

    public MetaData metaData = new MetaData();

    public Object data;

    /** The BaseData type code of data. */
    public int baseDataType;

    private BaseData baseData = new BaseData();

    /**
     * True only for the native types TEXT and IMAGE; the other long types, 175 and 225, give
     * false.
     */
    public boolean isLongColumn() {
        return metaData.nativeType == TEXT || metaData.nativeType == IMAGE;
    }

    public BaseData getColumnBaseDataObject() {
        return baseData;
    }
}
