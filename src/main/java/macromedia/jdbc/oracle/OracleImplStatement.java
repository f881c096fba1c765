/*
 * A plain holder set once by the constructor: the statement's connection and the BaseExceptions
 * that OracleImplBlob and OracleImplClob pass to their base classes.
 */
package macromedia.jdbc.oracle;

import macromedia.jdbc.base.BaseExceptions;

/**
 * What Net8 row packets use of a statement: its connection, and the exceptions its LOBs report
 * with.
 */
public class OracleImplStatement {
   private static String footprint = "$Revision:   1.0  $";
   public OracleImplConnection implConn;
   public BaseExceptions exceptions;

   public OracleImplStatement(OracleImplConnection implConn, BaseExceptions exceptions) {
      this.implConn = implConn;
      this.exceptions = exceptions;
   }
}
