/*
 * Reads a row header: a one-byte flags field, then two-byte column count, iteration count, current
 * iteration and buffer length, in that order; streamOut writes nothing.
 */
package macromedia.jdbc.oracle.net8;

import macromedia.util.UtilException;

public class TTIRXHDataPacket extends TTIDataPacket {
   private static String footprint = "$Revision:   3.0.3.2  $";
   public int Flags;
   public int NumColumns;
   public int Iterations;
   public int CurrIterations;
   public int BufferLen;

   public TTIRXHDataPacket() {
      this.TTCCode = 6;
   }

   public void streamOut(OracleDataConsumer consumer) throws UtilException {
   }

   public void streamIn(OracleDataProvider provider) throws UtilException {
      this.Flags = readB1(provider);
      this.NumColumns = readB2(provider);
      this.Iterations = readB2(provider);
      this.CurrIterations = readB2(provider);
      // A negative value is shifted up by 256, so -1 becomes 255.
      this.CurrIterations = this.CurrIterations < 0?this.CurrIterations + 256:this.CurrIterations;
      this.BufferLen = readB2(provider);
   }
}
