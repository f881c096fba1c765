/*
 * Adds three public fields to BaseColumn with no logic of their own; callers set and read them
 * directly, so each holds whatever was last stored in it.
 */
package macromedia.jdbc.oracle;

import macromedia.jdbc.base.BaseColumn;

/**
 * A result column as Net8 row packets fill it: the server's type code, and the bytes and null
 * indicator of the current row's value.
 */
public class OracleColumn extends BaseColumn {
   private static String footprint = "$Revision:   1.0  $";
   /** The server's type code, such as 112 CLOB, 113 BLOB, 114 BFILE. */
   public int OCINativeType;
   /** The value's bytes in the current row. */
   public byte[] data;
   /** Not 0 when the value in the current row is null. */
   public int indicator;
}
