/*
 * Wraps another UtilDataConsumer and forwards write, send and empty to it unchanged. The only
 * thing it adds is the transliterator, which it never applies itself. Packet code that receives
 * this consumer fetches the transliterator with getTransliterator to encode text before writing
 * the bytes.
 */
package macromedia.jdbc.oracle.net8;

import macromedia.util.UtilDataConsumer;
import macromedia.util.UtilException;
import macromedia.util.UtilTransliterator;

/**
 * The bytes of a Net8 request, passed on to the next consumer, and the database character set
 * in which its text values are encoded.
 */
public class OracleDataConsumer extends UtilDataConsumer {
   private static String footprint = "$Revision:   1.0  $";
   private UtilDataConsumer dataConsumer;
   private UtilTransliterator transliterator;

   public OracleDataConsumer(UtilDataConsumer dataConsumer, UtilTransliterator transliterator) {
      this.dataConsumer = dataConsumer;
      this.transliterator = transliterator;
   }

   public UtilTransliterator getTransliterator() {
      return this.transliterator;
   }

   /**
    * Bytes pass through untouched; any encoding of text must already have been done by the caller.
    */
   public void write(byte[] buffer, int offset, int len) throws UtilException {
      this.dataConsumer.write(buffer, offset, len);
   }

   public void send() throws UtilException {
      this.dataConsumer.send();
   }

   public void empty() throws UtilException {
      this.dataConsumer.empty();
   }
}
