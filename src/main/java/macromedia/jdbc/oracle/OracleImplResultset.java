/*
 * Turns Oracle's byte-encoded DATE and TIMESTAMP values into java.sql.Timestamp, building the
 * instant through a Calendar in the default time zone.
 */
package macromedia.jdbc.oracle;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Conversions of Oracle's row value forms.
 */
public class OracleImplResultset {
   private static String footprint = "$Revision:   1.0  $";

   /**
    * An Oracle DATE, seven bytes: century+100, year+100, month, day, hour+1, minute+1, second+1,
    * in the default time zone; a TIMESTAMP adds the nanoseconds as a big-endian int.
    */
   public static Timestamp ORADate2JDBCDate(byte[] bytes) {
      Calendar calendar = Calendar.getInstance();
      // Clearing drops the current time that getInstance starts with, so the millisecond field is
      // 0 rather than left over from the clock.
      calendar.clear();
      // Each stored field is offset, and Calendar months count from 0. A month byte of 3 becomes
      // Calendar month 2, and hour, minute and second bytes of 1 become 0.
      calendar.set(((bytes[0] & 255) - 100) * 100 + (bytes[1] & 255) - 100, bytes[2] - 1, bytes[3], bytes[4] - 1, bytes[5] - 1, bytes[6] - 1);
      Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
      // A 7-byte DATE leaves the nanoseconds at 0. setNanos replaces the whole fraction of the
      // second, which the cleared calendar left at 0 anyway.
      if(bytes.length >= 11) {
         timestamp.setNanos((bytes[7] & 255) << 24 | (bytes[8] & 255) << 16 | (bytes[9] & 255) << 8 | bytes[10] & 255);
      }

      return timestamp;
   }
}
