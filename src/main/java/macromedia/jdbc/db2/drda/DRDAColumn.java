/*
 * Holds one result column's FD:OCA type, length and scale, its SQLDA type and CCSID, and the state
 * for its current value, including whether a LOB arrives as extended data after the row.
 */
package macromedia.jdbc.db2.drda;

import macromedia.jdbc.base.BaseColumn;
import macromedia.jdbc.base.BaseData;
import macromedia.jdbc.base.BaseImplClob;
import macromedia.util.UtilTransliterator;

/**
 * A result column with its FD:OCA layout and the value read for the current row.
 */
public class DRDAColumn extends BaseColumn {

    private static String footprint = "$Revision:   1.0  $";

    /** The longest value of a LONG VARCHAR or LONG VARCHAR FOR BIT DATA column. */
    public static final int LONG_DATA_SIZE = 32767;

    public int fdocaType;

    public int fdocaLen;

    public int fdocaScale;

    /** The DRDA SQLTYPE and CCSID of the SQLDA. */
    public int sqlType;

    public int ccsid;

    public UtilTransliterator transliterator;

    public BaseData baseDataObj = new BaseData();

    public byte[] longDataBuffer;

    /** Length of a LOB sent as extended data after the row. */
    public int lobLength;

    public boolean hasExtendedData;

    public boolean readExtendedData;

    public BaseImplClob implClobObj;

    public void setLongDataBuffer() {
        // The 32767-byte buffer is allocated on first use and then reused for every later row of
        // this column.
        if (longDataBuffer == null) {
            longDataBuffer = new byte[LONG_DATA_SIZE];
        }
    }
}
