/*
 * Moves row data between the driver and the wire protocol in both directions. streamOut walks the
 * bound input parameters in order and converts each one to bytes according to its SQL type. It
 * writes each value with a length prefix through the consumer, and holds back one long binary or
 * character stream until every other parameter is written. streamIn fills either the columns or
 * the output parameters, reading each value and its two-byte indicator from the provider. The
 * consumer and provider passed in are kept, and the append and read helpers reuse them, so those
 * helpers need a prior streamOut or streamIn.
 */
package macromedia.jdbc.oracle.net8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import macromedia.jdbc.base.BaseBlob;
import macromedia.jdbc.base.BaseCharacterStreamWrapper;
import macromedia.jdbc.base.BaseClob;
import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.oracle.OracleColumn;
import macromedia.jdbc.oracle.OracleImplBlob;
import macromedia.jdbc.oracle.OracleImplClob;
import macromedia.jdbc.oracle.OracleImplResultset;
import macromedia.jdbc.oracle.OracleImplStatement;
import macromedia.util.UtilException;

public class TTIRXDDataPacket extends TTIDataPacket {
   private static String footprint = "$Revision:   3.19.1.5  $";
   /**
    * The constructors and reset methods set at most one of cols and params, and streamIn checks
    * cols first to choose between filling result columns and filling output parameters.
    */
   private BaseColumns cols;
   private BaseParameters params;
   private BaseExceptions baseexcepts;
   private OracleImplStatement myImplStatement;
   /**
    * Consumer captured by the last streamOut and provider captured by the last streamIn; the
    * append and read helpers below use them, so both are null until those calls run.
    */
   private OracleDataConsumer writerInUse;
   private OracleDataProvider readerInUse;
   /**
    * Lazily created calendars reused across parameters; todaycal is fixed at the moment of its
    * first use and supplies the date part of every TIME value this packet sends afterwards.
    */
   private Calendar reusablecal;
   private Calendar todaycal;
   private boolean bIsProcParameters;
   /**
    * Per-column scratch buffers, one entry per column with 21 slots each, handed to readCLR when
    * streamIn reads ordinary and LOB column values.
    */
   private byte[][][] bytebufferarray;

   /**
    * Creates a packet with no columns or parameters and TTC code 7; streamIn and streamOut then
    * only capture the provider or consumer and transfer nothing.
    */
   public TTIRXDDataPacket() {
      this.myImplStatement = null;
      this.writerInUse = null;
      this.readerInUse = null;
      this.reusablecal = null;
      this.todaycal = null;
      this.bIsProcParameters = false;
      this.bytebufferarray = null;
      this.cols = null;
      this.params = null;
      this.TTCCode = 7;
   }

   public TTIRXDDataPacket(int ttcCode) {
      this.myImplStatement = null;
      this.writerInUse = null;
      this.readerInUse = null;
      this.reusablecal = null;
      this.todaycal = null;
      this.bIsProcParameters = false;
      this.bytebufferarray = null;
      this.cols = null;
      this.params = null;
      this.TTCCode = ttcCode;
   }

   public OracleDataProvider getReader() {
      return this.readerInUse;
   }

   /**
    * Sizes the scratch buffers to the column count, so a result set with 5 columns gets 5 entries
    * of 21 slots.
    */
   public TTIRXDDataPacket(BaseColumns cols) {
      this.myImplStatement = null;
      this.writerInUse = null;
      this.readerInUse = null;
      this.reusablecal = null;
      this.todaycal = null;
      this.bIsProcParameters = false;
      this.bytebufferarray = null;
      this.cols = cols;
      this.params = null;
      this.TTCCode = 7;
      this.bytebufferarray = new byte[this.cols.count(0)][21][];
   }

   /**
    * Rebinds the packet to another column set, growing the scratch buffers only when the new count
    * is larger and otherwise reusing them; it needs bytebufferarray already allocated, so it fits
    * only a packet first built with columns.
    */
   public void reset(BaseColumns cols) {
      this.cols = cols;
      if(this.cols.count(0) > this.bytebufferarray.length) {
         this.bytebufferarray = new byte[cols.count(0)][21][];
      }

      this.params = null;
      this.TTCCode = 7;
   }

   /**
    * bIsProcParameters makes streamOut send LONGVARCHAR and LONGVARBINARY inputs inline as VARCHAR
    * and VARBINARY values instead of as a trailing stream.
    */
   public TTIRXDDataPacket(BaseParameters params, OracleImplStatement myImplStatement, boolean bIsProcParameters) {
      this.myImplStatement = null;
      this.writerInUse = null;
      this.readerInUse = null;
      this.reusablecal = null;
      this.todaycal = null;
      this.bIsProcParameters = false;
      this.bytebufferarray = null;
      this.myImplStatement = myImplStatement;
      this.params = params;
      this.cols = null;
      this.TTCCode = 7;
      this.bIsProcParameters = bIsProcParameters;
   }

   /**
    * Clears cols so that streamIn reads output parameters; the scratch buffers are kept for a
    * later column reset.
    */
   public void reset(BaseParameters params, OracleImplStatement myImplStatement, boolean bIsProcParameters) {
      this.myImplStatement = myImplStatement;
      this.params = params;
      this.cols = null;
      this.TTCCode = 7;
      this.bIsProcParameters = bIsProcParameters;
   }

   public void setBaseExceptions(BaseExceptions baseexcepts) {
      this.baseexcepts = baseexcepts;
   }

   /**
    * Writes an extra length-prefixed chunk through the consumer from the last streamOut, turning a
    * UtilException into a SQLException from the given exceptions object.
    */
   public void appendRXDData(byte[] data, int offset, int length, BaseExceptions exceptions) throws SQLException {
      try {
         writeCLR(this.writerInUse, data, offset, length);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   public void appendRXDData(byte[] data, BaseExceptions exceptions) throws SQLException {
      try {
         writeCLR(this.writerInUse, data);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   /**
    * Reads a length-prefixed value into buffer starting at offset, offering the space up to the
    * end of the buffer, and returns the count that readCLRInBuf reports.
    */
   public int readRXDDataInBuffer(byte[] buffer, int offset, BaseExceptions exceptions) throws SQLException {

      try {
         return readCLRInBuf(this.readerInUse, buffer, offset, buffer.length - offset);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   public int readRXDDataInBuffer(byte[] buffer, BaseExceptions exceptions) throws SQLException {

      try {
         return readCLRInBuf(this.readerInUse, buffer, buffer.length);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   /**
    * Reads a four-byte length from the provider captured by the last streamIn.
    */
   public int readExtraLongLen(BaseExceptions exceptions) throws SQLException {

      try {
         return readB4(this.readerInUse);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   /**
    * Reads a value of at most maxLength bytes followed by its two-byte indicator; the indicator is
    * consumed even when the value is discarded as null.
    */
   public byte[] readRXDData(int maxLength, BaseExceptions exceptions) throws SQLException {
      byte[] data = null;

      try {
         data = readCLR(this.readerInUse, maxLength);
         // a non-zero indicator marks a null value
         if(readB2(this.readerInUse) != 0) {
            data = null;
         }

         return data;
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   /**
    * Leaves the indicator unread, so the caller must consume it before reading the next value.
    */
   public byte[] readRXDDataWithoutIndicator(int maxLength, BaseExceptions exceptions) throws SQLException {

      try {
         return readCLR(this.readerInUse, maxLength);
      } catch (UtilException e) {
         throw exceptions.getException(e);
      }
   }

   /**
    * A SQLException raised while converting a parameter does not propagate: each branch catches it
    * and sends empty data in place of the value.
    */
   public void streamOut(OracleDataConsumer writerInUse) throws UtilException {
      this.writerInUse = writerInUse;
      if(this.params != null) {
         int count = this.params.count();
         InputStream stream = null;
         Reader reader = null;

         for(int i = 0; i < count; ++i) {
            // Parameters are numbered from 1; a slot with no input binding is skipped and sends
            // nothing.
            BaseParameter input = this.params.getInput(i + 1);
            if(input != null) {
               int sqlType = input.sqlType;
               // procedure parameters send long types as their short counterparts
               if(this.bIsProcParameters) {
                  switch(sqlType) {
                  case Types.LONGVARCHAR:
                     sqlType = Types.VARCHAR;
                     break;
                  case Types.LONGVARBINARY:
                     sqlType = Types.VARBINARY;
                  }
               }

               switch(sqlType) {
               // For this type code a single zero byte is sent as the value, whatever the
               // parameter holds.
               case -999:
                  byte[] nullMarker = new byte[]{(byte)0};
                  writeCLR(writerInUse, nullMarker);
                  break;
               case Types.BIT:
                  byte[] bitBytes;
                  if(input.data == null) {
                     bitBytes = new byte[0];
                  } else {
                     try {
                        // true is sent as the character 1 and false as 0, encoded in Cp1252 when
                        // the runtime supports it and in the default charset otherwise; a null or
                        // unconvertible value sends an empty value.
                        boolean value = input.getBoolean(this.baseexcepts);
                        String bitString = value?"1":"0";

                        try {
                           bitBytes = bitString.getBytes("Cp1252");
                        } catch (UnsupportedEncodingException e) {
                           bitBytes = bitString.getBytes();
                        }
                     } catch (SQLException e) {
                        bitBytes = new byte[0];
                     }
                  }

                  writeCLR(writerInUse, bitBytes);
                  break;
               case Types.TINYINT:
               case Types.BIGINT:
               case Types.INTEGER:
               case Types.SMALLINT:
                  byte[] intBytes;
                  if(input.data == null) {
                     intBytes = new byte[0];
                  } else {
                     String intString;
                     try {
                        // For input types 6, 7 and 9 a numeric getter is used, with getLong chosen
                        // only when the declared SQL type is BIGINT; any other input type is sent
                        // in its string form.
                        switch(input.type) {
                        case 6:
                        case 7:
                        case 9:
                           if(input.sqlType == Types.BIGINT) {
                              intString = Long.toString(input.getLong(this.baseexcepts));
                           } else {
                              intString = Integer.toString(input.getInteger(this.baseexcepts));
                           }
                           break;
                        default:
                           intString = input.getString(-1, this.baseexcepts);
                        }
                     } catch (SQLException e) {
                        intString = "";
                     }

                     if(intString == null) {
                        intBytes = new byte[0];
                     } else {
                        intBytes = writerInUse.getTransliterator().encode(intString);
                     }
                  }

                  writeCLR(writerInUse, intBytes);
                  break;
               case Types.LONGVARBINARY:
                  try {
                     // The stream is only captured here and is written after the loop; if it
                     // cannot be obtained, an empty stream is sent instead.
                     stream = input.getBinaryStream(-1, this.myImplStatement.implConn.connection, this.baseexcepts);
                  } catch (SQLException e) {
                     stream = new ByteArrayInputStream(new byte[0]);
                  }
                  break;
               case Types.VARBINARY:
               case Types.BINARY:
                  byte[] bytes;
                  try {
                     bytes = input.getBytes(-1, this.baseexcepts);
                  } catch (SQLException e) {
                     bytes = new byte[0];
                  }

                  // A null result from getBytes is sent as an empty value.
                  if(bytes == null) {
                     bytes = new byte[0];
                  }

                  writeCLR(writerInUse, bytes);
                  break;
               case Types.LONGVARCHAR:
                  try {
                     reader = input.getCharacterStreamReader(-1, this.myImplStatement.implConn.connection, this.baseexcepts);
                  } catch (SQLException e) {
                     reader = new BaseCharacterStreamWrapper(new StringReader(""), 0);
                  }
                  break;
               case Types.FLOAT:
               case Types.REAL:
                  byte[] floatBytes;
                  if(input.data == null) {
                     floatBytes = new byte[0];
                  } else {
                     try {
                        // Double.toString is used unless its result is longer than 15 characters,
                        // in which case the input's own string form is sent: 0.1 gives 0.1 (3
                        // characters) and is kept, while 0.30000000000000004 (19 characters) falls
                        // back to getString.
                        String floatString = Double.toString(input.getDouble(this.baseexcepts));
                        if(floatString.length() > 15) {
                           floatString = input.getString(-1, this.baseexcepts);
                        }

                        floatBytes = writerInUse.getTransliterator().encode(floatString);
                     } catch (SQLException e) {
                        floatBytes = new byte[0];
                     }
                  }

                  writeCLR(writerInUse, floatBytes);
                  break;
               case Types.DATE:
               case Types.TIME:
               case Types.TIMESTAMP:
                  // Oracle DATE layout: century+100, year+100, month, day, hour+1, minute+1, second+1
                  byte[] dateBytes;
                  if(input.data == null) {
                     dateBytes = new byte[0];
                  } else {
                     try {
                        Time time;
                        Date date;
                        // The DATE branch is taken when the SQL type is DATE or the input type is
                        // 91, the TIME branch when the SQL type is TIME or the input type is 92,
                        // and the timestamp handling otherwise.
                        if(input.sqlType != Types.DATE && input.type != 91) {
                           if(input.sqlType != Types.TIME && input.type != 92) {
                              Timestamp timestamp = input.getTimestamp(this.baseexcepts);
                              // Eleven bytes are used only for a TIMESTAMP with non-zero
                              // nanoseconds on a connection with supportsTimestamp set; otherwise
                              // the fraction is dropped and seven bytes are sent.
                              if(input.sqlType == Types.TIMESTAMP && timestamp.getNanos() > 0 && this.myImplStatement.implConn.supportsTimestamp) {
                                 dateBytes = new byte[11];
                              } else {
                                 dateBytes = new byte[7];
                              }

                              if(this.reusablecal == null) {
                                 this.reusablecal = Calendar.getInstance();
                              }

                              this.reusablecal.setTime(timestamp);
                              int year = this.reusablecal.get(Calendar.YEAR);
                              // For 2024-03-05 00:00:00 the bytes are 120, 124, 3, 5, 1, 1, 1:
                              // 2024/100+100 is 120, 2024%100+100 is 124, the zero-based month 2
                              // becomes 3, and each time field is offset by one.
                              dateBytes[0] = (byte)(year / 100 + 100);
                              dateBytes[1] = (byte)(year % 100 + 100);
                              dateBytes[2] = (byte)(1 + this.reusablecal.get(Calendar.MONTH));
                              dateBytes[3] = (byte)this.reusablecal.get(Calendar.DAY_OF_MONTH);
                              dateBytes[4] = (byte)(1 + this.reusablecal.get(Calendar.HOUR_OF_DAY));
                              dateBytes[5] = (byte)(1 + this.reusablecal.get(Calendar.MINUTE));
                              dateBytes[6] = (byte)(1 + this.reusablecal.get(Calendar.SECOND));
                              int nanos;
                              if(input.sqlType == Types.TIMESTAMP && timestamp.getNanos() > 0 && this.myImplStatement.implConn.supportsTimestamp) {
                                 // fractional seconds as a big-endian int
                                 nanos = timestamp.getNanos();
                                 // For 500000000 nanoseconds (0x1DCD6500) the four bytes are 0x1D,
                                 // 0xCD, 0x65 and 0x00.
                                 dateBytes[7] = (byte)(nanos >> 24);
                                 dateBytes[8] = (byte)(nanos >> 16 & 255);
                                 dateBytes[9] = (byte)(nanos >> 8 & 255);
                                 dateBytes[10] = (byte)(nanos & 255);
                              }
                           } else {
                              // TIME values take their date from todaycal, which is captured once
                              // on first use, and take only hour, minute and second from the value
                              // itself.
                              if(this.todaycal == null) {
                                 this.todaycal = Calendar.getInstance();
                                 this.todaycal.setTime(new Time(System.currentTimeMillis()));
                              }

                              if(this.reusablecal == null) {
                                 this.reusablecal = Calendar.getInstance();
                              }

                              dateBytes = new byte[7];
                              // With input type 92 the data object is cast directly to Time; other
                              // input types go through getTime.
                              if(input.type == 92) {
                                 time = (Time)input.data;
                              } else {
                                 time = input.getTime(this.baseexcepts);
                              }

                              this.reusablecal.setTime(time);
                              int year = this.todaycal.get(Calendar.YEAR);
                              dateBytes[0] = (byte)(year / 100 + 100);
                              dateBytes[1] = (byte)(year % 100 + 100);
                              dateBytes[2] = (byte)(1 + this.todaycal.get(Calendar.MONTH));
                              dateBytes[3] = (byte)this.todaycal.get(Calendar.DAY_OF_MONTH);
                              dateBytes[4] = (byte)(1 + this.reusablecal.get(Calendar.HOUR_OF_DAY));
                              dateBytes[5] = (byte)(1 + this.reusablecal.get(Calendar.MINUTE));
                              dateBytes[6] = (byte)(1 + this.reusablecal.get(Calendar.SECOND));
                           }
                        } else {
                           // A DATE sends its calendar day with all three time bytes set to 1,
                           // which is midnight in the offset-by-one layout.
                           dateBytes = new byte[7];
                           if(input.type == 91) {
                              date = (Date)input.data;
                           } else {
                              date = input.getDate(this.baseexcepts);
                           }

                           if(this.reusablecal == null) {
                              this.reusablecal = Calendar.getInstance();
                           }

                           this.reusablecal.setTime(date);
                           int year = this.reusablecal.get(Calendar.YEAR);
                           dateBytes[0] = (byte)(year / 100 + 100);
                           dateBytes[1] = (byte)(year % 100 + 100);
                           dateBytes[2] = (byte)(1 + this.reusablecal.get(Calendar.MONTH));
                           dateBytes[3] = (byte)this.reusablecal.get(Calendar.DAY_OF_MONTH);
                           dateBytes[4] = 1;
                           dateBytes[5] = 1;
                           dateBytes[6] = 1;
                        }
                     } catch (SQLException e) {
                        dateBytes = new byte[0];
                     }
                  }

                  writeCLR(writerInUse, dateBytes);
                  break;
               case Types.BLOB:
                  byte[] bloblocator;
                  // With input type 19 the locator comes from the native BLOB behind a BaseBlob;
                  // other non-null data is cast to the locator bytes; anything missing sends an
                  // empty locator.
                  if(input.type == 19) {
                     if(input.data instanceof BaseBlob) {
                        BaseBlob blob = (BaseBlob)input.data;
                        OracleImplBlob nativeImplBlob = (OracleImplBlob)blob.getNativeImplBlob();
                        if(nativeImplBlob != null) {
                           bloblocator = nativeImplBlob.bloblocator;
                        } else {
                           bloblocator = new byte[0];
                        }
                     } else {
                        bloblocator = new byte[0];
                     }
                  } else if(input.data == null) {
                     bloblocator = new byte[0];
                  } else {
                     bloblocator = (byte[])input.data;
                  }

                  // A four-byte 86 precedes the locator, matching the 86-byte locators that
                  // streamIn reads back.
                  writeB4(writerInUse, 86);
                  writeCLR(writerInUse, bloblocator);
                  break;
               case Types.CLOB:
                  byte[] cloblocator;
                  // Uses the same selection as the BLOB case, with input type 20 and the CLOB
                  // locator.
                  if(input.type == 20) {
                     if(input.data instanceof BaseClob) {
                        BaseClob clob = (BaseClob)input.data;
                        OracleImplClob nativeImplClob = (OracleImplClob)clob.getNativeImplClob();
                        if(nativeImplClob != null) {
                           cloblocator = nativeImplClob.cloblocator;
                        } else {
                           cloblocator = new byte[0];
                        }
                     } else {
                        cloblocator = new byte[0];
                     }
                  } else if(input.data == null) {
                     cloblocator = new byte[0];
                  } else {
                     cloblocator = (byte[])input.data;
                  }

                  writeB4(writerInUse, 86);
                  writeCLR(writerInUse, cloblocator);
                  break;
               default:
                  String text;
                  try {
                     // Input type 9 is sent as integer text; every other type goes through
                     // getString and is encoded with the consumer's transliterator, with null sent
                     // as an empty value.
                     if(input.type == 9) {
                        if(input.data == null) {
                           text = null;
                        } else {
                           text = Integer.toString(input.getInteger(this.baseexcepts));
                        }
                     } else {
                        text = input.getString(-1, this.baseexcepts);
                     }
                  } catch (SQLException e) {
                     text = "";
                  }

                  byte[] textBytes;
                  if(text == null) {
                     textBytes = new byte[0];
                  } else {
                     textBytes = writerInUse.getTransliterator().encode(text);
                  }

                  writeCLR(writerInUse, textBytes);
               }
            }
         }

         // long data is streamed after all other parameters
         if(stream != null) {
            writeCLR(writerInUse, stream);
         } else if(reader != null) {
            // The reader is cast to BaseCharacterStreamWrapper, whose length sizes the
            // length-prefixed output stream before the characters are encoded into it; the flush
            // pushes out any encoded bytes still buffered, and an IOException there is ignored.
            BaseCharacterStreamWrapper wrapper = (BaseCharacterStreamWrapper)reader;
            int length = (int)wrapper.length();
            OutputStream clrOutputStream = getCLROutputStream(writerInUse, length);
            writerInUse.getTransliterator().encode(reader, length, clrOutputStream);

            try {
               clrOutputStream.flush();
            } catch (IOException e) {
               // ignored
            }
         }

      }
   }

   /**
    * Reads one row into the columns, or one set of output parameters, consuming a two-byte
    * indicator after each value so that the stream stays aligned for the next value.
    */
   public void streamIn(OracleDataProvider readerInUse) throws UtilException {
      this.readerInUse = readerInUse;
      int count;
      int i;
      if(this.cols != null) {
         count = this.cols.count(0);

         for(i = 0; i < count; ++i) {
            OracleColumn column = (OracleColumn)this.cols.get(i + 1);
            // Ordinary values are capped at 4000 bytes: a column of precision 10000 reads at most
            // 4000 bytes, and one of precision 30 reads at most 30.
            int maxLength = Math.min(column.precision, 4000);
            // For native type 2007, three optional length-prefixed fields are read and discarded,
            // and then a two-byte field, a four-byte locator length and another two-byte field
            // come before the value.
            if(column.OCINativeType == 2007) {
               // skip three length-prefixed fields, then read the locator
               int length = readB4(readerInUse);
               if(length > 0) {
                  readCLR(readerInUse, length);
               }

               length = readB4(readerInUse);
               if(length > 0) {
                  readCLR(readerInUse, length);
               }

               length = readB4(readerInUse);
               if(length > 0) {
                  readCLR(readerInUse, length);
               }

               readB2(readerInUse);
               int locatorLength = readB4(readerInUse);
               readB2(readerInUse);
               byte[] locator;
               if(locatorLength > 0) {
                  // Only the 86 bytes starting at offset 8 of what was read are kept; a zero or
                  // negative length stores an empty array.
                  column.data = readCLR(readerInUse, locatorLength);
                  locator = new byte[86];
                  System.arraycopy(column.data, 8, locator, 0, 86);
                  column.data = locator;
               } else {
                  column.data = new byte[0];
               }
            } else if(column.OCINativeType != 112 && column.OCINativeType != 113 && column.OCINativeType != 114) {
               column.data = readCLR(this.bytebufferarray[i], readerInUse, maxLength);
            } else {
               // Native types 112, 113 and 114 carry their own four-byte length; when it is zero
               // or less, nothing is read and column.data keeps its previous contents.
               int lobLength = readB4(readerInUse);
               if(lobLength > 0) {
                  column.data = readCLR(this.bytebufferarray[i], readerInUse, lobLength);
               }
            }

            // The indicator is stored rather than applied, so a column's data can stay set while
            // its indicator is non-zero.
            column.indicator = readB2(readerInUse);
         }
      } else if(this.params != null) {
         count = this.params.count();

         for(i = 0; i < count; ++i) {
            BaseParameter output = this.params.getOutput(i + 1);
            if(output != null) {
               byte[] bs;
               switch(output.sqlType) {
               // The first byte gives how many value bytes follow. With 1 the next byte is read
               // unsigned (-56 becomes 200); with 2 the next two bytes form a big-endian value, so
               // {2, 0x01, 0x2C} gives 1*256+44 = 300. Any other count, or null data, yields null.
               case -999:
                  bs = readCLR(readerInUse, 0);
                  if(bs != null) {
                     switch(bs[0]) {
                     case 1:
                        short value = bs[1] >= 0?(short)bs[1]:(short)(bs[1] + 256);
                        output.setData(3, new Short(value));
                        break;
                     case 2:
                        short high = bs[1] >= 0?(short)bs[1]:(short)(bs[1] + 256);
                        short low = bs[2] >= 0?(short)bs[2]:(short)(bs[2] + 256);
                        output.setData(3, new Short((short)(high * 256 + low)));
                        break;
                     default:
                        output.setData(null);
                     }
                  } else {
                     output.setData(null);
                  }

                  readB2(readerInUse);
                  break;
               case Types.LONGVARBINARY:
               case Types.VARBINARY:
               case Types.BINARY:
                  // Binary outputs are read up to 4000 bytes and cleared to null when the
                  // indicator is non-zero.
                  bs = readCLR(readerInUse, 4000);
                  output.setData(2, bs);
                  if(readB2(readerInUse) != 0) {
                     output.setData(2, null);
                  }
                  break;
               case Types.NUMERIC:
               case Types.DECIMAL:
                  // The value arrives as decimal text decoded by the provider's transliterator,
                  // and a positive scale rounds it half-up, so 3.14159 at scale 2 becomes 3.14;
                  // empty text and a non-zero indicator both give null.
                  bs = readCLR(readerInUse, 200);
                  if(bs.length == 0) {
                     output.setData(8, null);
                  } else {
                     output.setData(8, new BigDecimal(readerInUse.getTransliterator().decode(bs, 0, bs.length)));
                     if(output.scale > 0) {
                        output.setData(((BigDecimal)output.data).setScale(output.scale, RoundingMode.HALF_UP));
                     }
                  }

                  if(readB2(readerInUse) != 0) {
                     output.setData(8, null);
                  }
                  break;
               case Types.DATE:
                  // DATE, TIME and TIMESTAMP outputs all read at most seven bytes and convert them
                  // with ORADate2JDBCDate, so no fractional seconds are read.
                  bs = readCLR(readerInUse, 7);
                  if(readB2(readerInUse) == 0) {
                     output.setData(11, new Date(OracleImplResultset.ORADate2JDBCDate(bs).getTime()));
                  } else {
                     output.setData(11, null);
                  }
                  break;
               case Types.TIME:
                  bs = readCLR(readerInUse, 7);
                  if(readB2(readerInUse) == 0) {
                     Timestamp timestamp = OracleImplResultset.ORADate2JDBCDate(bs);
                     // The date part is reset to 1970-01-01 (setYear takes years since 1900), so
                     // only the time of day is kept.
                     timestamp.setYear(70);
                     timestamp.setMonth(0);
                     timestamp.setDate(1);
                     output.setData(12, new Time(timestamp.getTime()));
                  } else {
                     output.setData(12, null);
                  }
                  break;
               case Types.TIMESTAMP:
                  bs = readCLR(readerInUse, 7);
                  if(readB2(readerInUse) == 0) {
                     output.setData(13, OracleImplResultset.ORADate2JDBCDate(bs));
                  } else {
                     output.setData(13, null);
                  }
                  break;
               case Types.BLOB:
                  // A zero four-byte length means no locator; otherwise an 86-byte locator is
                  // wrapped in a native BLOB tied to this statement.
                  if(readB4(readerInUse) == 0) {
                     output.setData(19, null);
                  } else {
                     output.setData(19, new OracleImplBlob(readCLR(readerInUse, 86), this.myImplStatement));
                  }

                  if(readB2(readerInUse) != 0) {
                     output.setData(19, null);
                  }

                  // A positive scale is turned into a new SQL type by subtracting 1000 and is then
                  // cleared, so scale 1004 becomes sqlType 4 with scale 0.
                  if(output.scale > 0) {
                     output.sqlType = output.scale - 1000;
                     output.scale = 0;
                  }
                  break;
               case Types.CLOB:
                  if(readB4(readerInUse) == 0) {
                     output.setData(20, null);
                  } else {
                     output.setData(20, new OracleImplClob(readCLR(readerInUse, 86), this.myImplStatement));
                  }

                  if(readB2(readerInUse) != 0) {
                     output.setData(20, null);
                  }

                  if(output.scale > 0) {
                     output.sqlType = output.scale - 1000;
                     output.scale = 0;
                  }
                  break;
               default:
                  // Any other output type is read as up to 4000 bytes of text decoded with the
                  // provider's transliterator.
                  bs = readCLR(readerInUse, 4000);
                  output.setData(10, readerInUse.getTransliterator().decode(bs, 0, bs.length));
                  if(readB2(readerInUse) != 0) {
                     output.setData(10, null);
                  }
               }
            }
         }

      }
   }
}
