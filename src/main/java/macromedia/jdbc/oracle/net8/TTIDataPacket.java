/*
 * Base for TTC messages, whose subclasses implement streamOut and streamIn with the protected
 * helpers over an OracleDataConsumer and an OracleDataProvider. Every B1, B2 and B4 read or write
 * passes through one shared 4-byte scratch array. An instance must therefore not be used by two
 * threads at once, and each value is copied out before the next call. CLR readers act on the
 * length byte: they return null, read one short run, or loop over chunks until a zero length.
 * Writers pick the short or chunked form from the byte count alone.
 */
package macromedia.jdbc.oracle.net8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import macromedia.util.UtilException;

/**
 * A TTC message carried in Net8 data packets. TTCCode is the function code of the message;
 * subclasses read and write its fields in the marshalling forms below, all big-endian. B1, B2
 * and B4 are signed 1, 2 and 4-byte integers. A CLR is a byte string behind a length byte: 0 to
 * 252 gives that many bytes, 255 a null value, and 254 the long form, chunks of up to 252 bytes
 * each behind its own length byte, ended by a zero length.
 */
public abstract class TTIDataPacket {
   private static String footprint = "$Revision:   1.0  $";
   /** The longest CLR, or chunk of a long CLR, that one length byte gives. */
   static final int MAX_SHORT_CLR = 252;
   /** The length byte that starts a chunked CLR. */
   static final int LONG_CLR = 254;
   /** The length byte of a null CLR. */
   static final int NULL_CLR = 255;
   public int TTCCode;
   /**
    * Shared by all fixed-size reads and writes; each helper fills it and uses it before returning,
    * so no value outlives the call.
    */
   private byte[] scratch = new byte[4];

   public abstract void streamOut(OracleDataConsumer consumer) throws UtilException;

   public abstract void streamIn(OracleDataProvider provider) throws UtilException;

   protected int readB1(OracleDataProvider provider) throws UtilException {
      provider.readFully(this.scratch, 0, 1);
      // The byte comes back sign-extended, so 0xFE reads as -2; CLR code masks with & 255 to get
      // 254.
      return this.scratch[0];
   }

   protected int readB2(OracleDataProvider provider) throws UtilException {
      provider.readFully(this.scratch, 0, 2);
      // The cast to short sign-extends, so the bytes FF FE give -2 rather than 65534.
      return (short)((this.scratch[0] & 255) << 8 | this.scratch[1] & 255);
   }

   protected int readB4(OracleDataProvider provider) throws UtilException {
      provider.readFully(this.scratch, 0, 4);
      // No cast is needed; shifting the top byte into bit 31 gives the int its sign directly.
      return (this.scratch[0] & 255) << 24 | (this.scratch[1] & 255) << 16 | (this.scratch[2] & 255) << 8 | this.scratch[3] & 255;
   }

   protected void writeB4(OracleDataConsumer consumer, int value) throws UtilException {
      this.scratch[0] = (byte)(value >> 24);
      this.scratch[1] = (byte)(value >> 16);
      this.scratch[2] = (byte)(value >> 8);
      this.scratch[3] = (byte)value;
      consumer.write(this.scratch, 0, 4);
   }

   private void writeB1(OracleDataConsumer consumer, int value) throws UtilException {
      this.scratch[0] = (byte)value;
      consumer.write(this.scratch, 0, 1);
   }

   /**
    * Reads length bytes, keeping the first room of them in buf at offset; returns room.
    */
   private int readChunk(OracleDataProvider provider, int length, byte[] buf, int offset, int room) throws UtilException {
      // Precondition: room is at most length. The kept part is read first, then the rest is read
      // into a throwaway array so the stream ends after the whole chunk and the next field starts
      // in place.
      provider.readFully(buf, offset, room);
      if(length > room) {
         provider.readFully(new byte[length - room], 0, length - room);
      }

      return room;
   }

   /**
    * Reads a CLR. With maxLength above 0 at most that many bytes are kept and the rest are read
    * and dropped; 0 keeps all. A null CLR gives null.
    */
   protected byte[] readCLR(OracleDataProvider provider, int maxLength) throws UtilException {
      return readCLR((byte[][])null, provider, maxLength);
   }

   /**
    * As readCLR, except that a short-form value of fewer bytes than there are buffers is read into
    * the buffer of its length, made on first use and reused for every later value of that length.
    */
   protected byte[] readCLR(byte[][] buffers, OracleDataProvider provider, int maxLength) throws UtilException {
      int length = readB1(provider) & 255;
      if(length == NULL_CLR) {
         return null;
      }

      if(length != LONG_CLR) {
         // Example: a length byte of 10 with maxLength 4 keeps 4 bytes, and readChunk reads and
         // drops the other 6.
         int kept = maxLength > 0 ? Math.min(length, maxLength) : length;
         byte[] data;
         // A value taken from buffers is the same array each time a value of that length is read,
         // so a caller must copy it before the next read with the same buffers.
         if(buffers != null && kept < buffers.length) {
            if(buffers[kept] == null) {
               buffers[kept] = new byte[kept];
            }

            data = buffers[kept];
         } else {
            data = new byte[kept];
         }

         readChunk(provider, length, data, 0, kept);
         return data;
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Sized to 255, the largest count one length byte can give, so any chunk fits.
      byte[] chunk = new byte[NULL_CLR];
      for(length = readB1(provider) & 255; length != 0; length = readB1(provider) & 255) {
         // Example: maxLength 300 with chunks of 252, 252 and 100 gives rooms of 252, 48 and 0.
         // The 0 room reads the whole chunk and keeps nothing; Math.max stops the room going
         // negative once the limit is passed.
         int room = maxLength > 0 ? Math.min(length, Math.max(maxLength - out.size(), 0)) : length;
         out.write(chunk, 0, readChunk(provider, length, chunk, 0, room));
      }

      return out.toByteArray();
   }

   protected int readCLRInBuf(OracleDataProvider provider, byte[] buf, int len) throws UtilException {
      return readCLRInBuf(provider, buf, 0, len);
   }

   /**
    * Reads a CLR into buf at offset, keeping at most len bytes; returns how many were kept, 0 for
    * a null CLR.
    */
   protected int readCLRInBuf(OracleDataProvider provider, byte[] buf, int offset, int len) throws UtilException {
      // A null CLR and an empty one both give 0, so a caller cannot tell them apart from the
      // result. Precondition: buf has room for len bytes from offset.
      int length = readB1(provider) & 255;
      if(length == NULL_CLR) {
         return 0;
      } else if(length != LONG_CLR) {
         return readChunk(provider, length, buf, offset, Math.min(length, len));
      } else {
         int count = 0;
         for(length = readB1(provider) & 255; length != 0; length = readB1(provider) & 255) {
            // Once count reaches len every further chunk gets a room of 0, so its bytes are read
            // and dropped while count stays at len.
            count += readChunk(provider, length, buf, offset + count, Math.min(length, len - count));
         }

         return count;
      }
   }

   protected void writeCLR(OracleDataConsumer consumer, byte[] data) throws UtilException {
      writeCLR(consumer, data, 0, data.length);
   }

   protected void writeCLR(OracleDataConsumer consumer, byte[] data, int offset, int length) throws UtilException {
      // Exactly 252 bytes still use the short form, and 0 bytes write a lone length byte of 0, an
      // empty value rather than a null one.
      if(length <= MAX_SHORT_CLR) {
         writeB1(consumer, length);
         consumer.write(data, offset, length);
      } else {
         writeB1(consumer, LONG_CLR);
         // Example: 600 bytes write 254, then chunks of 252, 252 and 96, each through the
         // recursive call with its own length byte, then 0. Every chunk is at most 252, so the
         // recursion always takes the short branch.
         for(int end = offset + length; offset < end; offset += MAX_SHORT_CLR) {
            writeCLR(consumer, data, offset, Math.min(end - offset, MAX_SHORT_CLR));
         }

         writeB1(consumer, 0);
      }
   }

   /**
    * Writes the rest of the stream as one CLR.
    */
   protected void writeCLR(OracleDataConsumer consumer, InputStream stream) throws UtilException {
      // The expected length is 0 because only the bytes written decide the form. The flush at the
      // end is what writes the last chunk and the terminating 0.
      OutputStream out = getCLROutputStream(consumer, 0);
      byte[] buffer = new byte[4096];

      try {
         for(int count = stream.read(buffer); count >= 0; count = stream.read(buffer)) {
            out.write(buffer, 0, count);
         }

         out.flush();
      } catch (IOException e) {
         throw new UtilException(UtilException.IO_ERROR, new String[]{e.getMessage()});
      }
   }

   /**
    * A stream whose bytes are written as one CLR when it is flushed: the short form if no more
    * than 252 bytes were written, else the long form, sent chunk by chunk as the bytes come.
    * length is the number of characters or bytes expected; the bytes written decide the form.
    */
   protected OutputStream getCLROutputStream(final OracleDataConsumer consumer, int length) {
      return new OutputStream() {
         // One chunk is buffered, and a full chunk is held until another byte arrives. That is how
         // exactly 252 bytes end in the short form, and LONG_CLR is only written once a 253rd byte
         // shows up.
         private byte[] chunk = new byte[MAX_SHORT_CLR];
         private int used = 0;
         private boolean chunked = false;
         private boolean flushed = false;

         public void write(int b) throws IOException {
            write(new byte[]{(byte)b}, 0, 1);
         }

         public void write(byte[] b, int off, int len) throws IOException {
            try {
               while(len > 0) {
                  // Example: writing 300 bytes fills the chunk with 252. The next pass sees it
                  // full, writes 254 and that chunk, then copies the other 48, which wait for
                  // flush.
                  if(this.used == MAX_SHORT_CLR) {
                     if(!this.chunked) {
                        writeB1(consumer, LONG_CLR);
                        this.chunked = true;
                     }

                     writeCLR(consumer, this.chunk, 0, this.used);
                     this.used = 0;
                  }

                  int count = Math.min(len, MAX_SHORT_CLR - this.used);
                  System.arraycopy(b, off, this.chunk, this.used, count);
                  this.used += count;
                  off += count;
                  len -= count;
               }
            } catch (UtilException e) {
               // OutputStream methods can only throw IOException, so the UtilException is wrapped;
               // writeCLR(consumer, stream) turns it back into an IO_ERROR UtilException with the
               // same message.
               throw new IOException(e.getMessage());
            }
         }

         public void flush() throws IOException {
            // A second flush writes nothing, so the value is never terminated twice.
            if(this.flushed) {
               return;
            }

            this.flushed = true;

            try {
               // With 504 bytes the second full chunk is still buffered here, so it is written
               // before the 0 that ends the long form.
               if(this.chunked && this.used > 0) {
                  writeCLR(consumer, this.chunk, 0, this.used);
               }

               if(this.chunked) {
                  writeB1(consumer, 0);
               } else {
                  // In the short form nothing has been written yet, so the whole value goes out
                  // now; with no bytes written that is a length byte of 0, an empty value.
                  writeCLR(consumer, this.chunk, 0, this.used);
               }
            } catch (UtilException e) {
               throw new IOException(e.getMessage());
            }
         }
      };
   }
}
