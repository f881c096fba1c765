/*
 * A plain holder set once by the constructor: the JDBC connection and a flag, both public fields
 * that row packet code reads directly. Nothing here checks the connection for null.
 */
package macromedia.jdbc.oracle;

import macromedia.jdbc.base.BaseConnection;

/**
 * What Net8 row packets use of a connection: the JDBC connection that parameter values are
 * converted for, and whether the server takes TIMESTAMP values with fractional seconds.
 */
public class OracleImplConnection {
   private static String footprint = "$Revision:   1.0  $";
   public BaseConnection connection;
   public boolean supportsTimestamp;

   public OracleImplConnection(BaseConnection connection, boolean supportsTimestamp) {
      this.connection = connection;
      this.supportsTimestamp = supportsTimestamp;
   }
}
