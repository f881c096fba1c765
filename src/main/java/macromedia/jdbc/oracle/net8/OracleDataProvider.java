/*
 * Wraps another UtilDataProvider and sends read, receive and atEndOfReply straight to it. The only
 * thing it adds is the transliterator, which it never applies itself. Packet code that reads
 * through this provider fetches it with getTransliterator to decode text from the raw bytes.
 */
package macromedia.jdbc.oracle.net8;

import macromedia.util.UtilDataProvider;
import macromedia.util.UtilException;
import macromedia.util.UtilTransliterator;

/**
 * The bytes of a Net8 reply, read from the next provider, and the database character set in
 * which its text values are decoded.
 */
public class OracleDataProvider extends UtilDataProvider {
   private static String footprint = "$Revision:   1.0  $";
   private UtilDataProvider dataProvider;
   private UtilTransliterator transliterator;

   public OracleDataProvider(UtilDataProvider dataProvider, UtilTransliterator transliterator) {
      this.dataProvider = dataProvider;
      this.transliterator = transliterator;
   }

   public UtilTransliterator getTransliterator() {
      return this.transliterator;
   }

   /**
    * Returns whatever count the wrapped provider returns; no bytes are decoded here.
    */
   public int read(byte[] buffer, int offset, int len) throws UtilException {
      return this.dataProvider.read(buffer, offset, len);
   }

   public void receive() throws UtilException {
      this.dataProvider.receive();
   }

   public boolean atEndOfReply() throws UtilException {
      return this.dataProvider.atEndOfReply();
   }
}
