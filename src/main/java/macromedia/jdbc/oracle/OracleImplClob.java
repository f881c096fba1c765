/*
 * Pairs a CLOB locator with the exception source of its statement, which goes to BaseImplClob. The
 * locator array is kept as given, not copied.
 */
package macromedia.jdbc.oracle;

import macromedia.jdbc.base.BaseImplClob;

/**
 * A CLOB as the server identifies it: its 86-byte locator. The statement it came from
 * gives its exceptions.
 */
public class OracleImplClob extends BaseImplClob {
   private static String footprint = "$Revision:   1.0  $";
   public byte[] cloblocator;

   /**
    * implStatement must not be null, since its exceptions are read before the locator is stored.
    */
   public OracleImplClob(byte[] cloblocator, OracleImplStatement implStatement) {
      super(implStatement.exceptions);
      this.cloblocator = cloblocator;
   }
}
