/*
 * Holds one result column's description in public fields that other classes read and write
 * directly; the name fields default to empty strings, while label and typeName start as null.
 */
package macromedia.jdbc.base;

/**
 * The description of a result column.
 */
public class BaseColumn {

    private static String footprint = "$Revision:   1.0  $";

    public String name = "";

    /**
     * When set, BaseColumns.findColumn matches on it instead of name.
     */
    public String label;

    public String tableName = "";

    public String schemaName = "";

    public String catalogName = "";

    /** The JDBC type. */
    public int type;

    /** The server's type name, or null to use the JDBC type's name. */
    public String typeName;

    public int precision;

    public int scale;

    public int displaySize;

    /** 0 no nulls, 1 nullable, 2 unknown. */
    public int isNullable = 2;

    public boolean isAutoIncrement;

    /** The connection works out isAutoIncrement when it is first asked for. */
    public boolean isAutoIncrementDeterminedPostDescribe;

    public boolean isKey;
}
