/*
 * Holds a savepoint either by the name the application gave or by a numeric id. The server-side
 * name is derived from whichever is set, and each JDBC getter throws when asked for the form the
 * savepoint does not have.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint: a named one keeps the application's name, an unnamed one gets an id and the name
 * it is set under on the server.
 */
public class BaseSavepoint implements Savepoint {

    private static String footprint = "$Revision:   1.0  $";

    private int id;

    private String name;

    private BaseExceptions exceptions;

    BaseSavepoint(int id, String name, BaseExceptions exceptions) {
        this.id = id;
        this.name = name;
        this.exceptions = exceptions;
    }

    /**
     * The name the savepoint has on the server.
     */
    String getServerName() {
        // An unnamed savepoint with id 3 is set on the server as "JDBC_SAVEPOINT_3".
        return name != null ? name : "JDBC_SAVEPOINT_" + id;
    }

    public int getSavepointId() throws SQLException {
        if (name != null) {
            // A named savepoint has no usable id, so asking for it throws the exception for code
            // 6016.
            throw exceptions.getException(6016);
        }
        return id;
    }

    public String getSavepointName() throws SQLException {
        if (name == null) {
            throw exceptions.getException(6017);
        }
        return name;
    }
}
