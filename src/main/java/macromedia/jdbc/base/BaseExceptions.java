/*
 * Builds every SQLException from a message number. The overloads fill in arguments, SQLState and
 * vendor code and all end in the four-argument getException, which looks up the text in
 * BaseMessages. getException(Exception) maps other exceptions onto those messages and keeps the
 * original as cause.
 */
package macromedia.jdbc.base;

import java.sql.SQLException;

import macromedia.util.UtilException;

/**
 * Makes the SQLExceptions the drivers throw. A driver error carries its message number as vendor
 * code and SQLState HY000 unless told otherwise; a server error carries the server's SQLState and
 * code.
 */
public class BaseExceptions {

    private static String footprint = "$Revision:   1.0  $";

    /** Base message for an unexpected Java exception; its argument is the exception text. */
    public static final int UNEXPECTED_EXCEPTION = 6002;

    private BaseMessages messages;

    public BaseExceptions(BaseMessages messages) {
        this.messages = messages;
    }

    public BaseMessages getMessages() {
        return messages;
    }

    public SQLException getException(int messageNumber) {
        // The message number doubles as the vendor code, so the lookup flag passed to getMessage
        // is false.
        return getException(messageNumber, null, null, messageNumber);
    }

    public SQLException getException(int messageNumber, String[] arguments) {
        return getException(messageNumber, arguments, null, messageNumber);
    }

    public SQLException getException(int messageNumber, String[] arguments, String sqlState) {
        return getException(messageNumber, arguments, sqlState, messageNumber);
    }

    public SQLException getException(int messageNumber, String[] arguments, String sqlState, int vendorCode) {
        // The third argument is true exactly when a vendor code other than the message number was
        // given.
        String text = messages.getMessage(messageNumber, arguments, vendorCode != messageNumber);
        return new SQLException(text, sqlState == null ? "HY000" : sqlState, vendorCode);
    }

    /**
     * A UtilException becomes the message of its reason; an SQLException is returned as it is;
     * any other exception becomes an unexpected-exception error with its text.
     */
    public SQLException getException(Exception e) {
        return getException(e, null);
    }

    public SQLException getException(Exception e, String sqlState) {
        SQLException result;
        if (e instanceof SQLException) {
            // Returned unchanged: the sqlState argument is ignored and no cause is set.
            return (SQLException) e;
        } else if (e instanceof UtilException) {
            UtilException u = (UtilException) e;
            result = getException(u.getReason(), u.getArguments(), sqlState);
        } else {
            result = getException(UNEXPECTED_EXCEPTION, new String[] {String.valueOf(e)}, sqlState);
        }
        // Each result reaching here was just made with no cause, so initCause can set it.
        result.initCause(e);
        return result;
    }
}
