/*
 * Keeps a result's columns in order and caches how many of them are marked as keys.
 */
package macromedia.jdbc.base;

import java.util.Vector;

/**
 * The columns of a result, numbered from 1.
 */
public class BaseColumns {

    private static String footprint = "$Revision:   1.0  $";

    private Vector<BaseColumn> columns = new Vector<BaseColumn>();

    /**
     * -1 means the keys aren't counted yet; add and resetCount set it back to -1, so the next
     * count(1) walks the list again.
     */
    private int keyCount = -1;

    public void add(BaseColumn column) {
        columns.addElement(column);
        keyCount = -1;
    }

    public BaseColumn get(int index) {
        // Index 1 is the first column; 0 or an index past the end makes Vector throw
        // ArrayIndexOutOfBoundsException.
        return columns.elementAt(index - 1);
    }

    /**
     * @param which 0 for all columns, 1 for the key columns
     */
    public int count(int which) {
        // Any value of which other than 0 returns the key count.
        if (which == 0) {
            return columns.size();
        }
        if (keyCount < 0) {
            keyCount = 0;
            for (BaseColumn column : columns) {
                if (column.isKey) {
                    keyCount++;
                }
            }
        }
        return keyCount;
    }

    /**
     * Forgets the counted key columns after a column's key flag changed.
     */
    public void resetCount() {
        keyCount = -1;
    }

    /**
     * The 1-based index of the column with the label or name, ignoring case; 0 if none.
     */
    public int findColumn(String name) {
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = columns.elementAt(i);
            // The first match wins, so with duplicate labels the lowest index is returned; a null
            // name throws NullPointerException.
            if (name.equalsIgnoreCase(column.label != null ? column.label : column.name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
