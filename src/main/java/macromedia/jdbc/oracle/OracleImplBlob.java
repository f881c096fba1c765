/*
 * Pairs a BLOB locator with the exception source of its statement, which goes to BaseImplBlob. The
 * locator array is kept as given, not copied.
 */
package macromedia.jdbc.oracle;

import macromedia.jdbc.base.BaseImplBlob;

/**
 * A BLOB as the server identifies it: its 86-byte locator. The statement it came from
 * gives its exceptions.
 */
public class OracleImplBlob extends BaseImplBlob {
   private static String footprint = "$Revision:   1.0  $";
   public byte[] bloblocator;

   /**
    * implStatement must not be null, since its exceptions are read before the locator is stored.
    */
   public OracleImplBlob(byte[] bloblocator, OracleImplStatement implStatement) {
      super(implStatement.exceptions);
      this.bloblocator = bloblocator;
   }
}
