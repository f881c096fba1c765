package macromedia.jdbc.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * Builds message texts. A number is looked up in the base bundle first and then in the driver's
 * own bundle, and the arguments are put in its {0}, {1}, ... places.
 */
public class BaseMessages {

    private static String footprint = "$Revision:   1.0  $";

    private static BaseLocalMessages baseMessages;

    private BaseLocalMessages localMessages;

    /**
     * @param localMessages the driver's own messages, or null when the driver has none
     */
    public BaseMessages(BaseLocalMessages localMessages) {
        this.localMessages = localMessages;
        synchronized (BaseMessages.class) {
            if (baseMessages == null) {
                baseMessages = new BaseLocalMessages();
            }
        }
    }

    /**
     * Loads the message class named after the driver's connection class, such as
     * macromedia.jdbc.db2.DB2LocalMessages for DB2Connection; base messages only when there is
     * none.
     */
    public static BaseMessages forDriver(String packageName, String driverName) {
        BaseLocalMessages local = null;
        try {
            local = (BaseLocalMessages) Class.forName(packageName + "." + driverName + "LocalMessages")
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // this driver has no messages of its own
        }
        return new BaseMessages(local);
    }

    /**
     * The text of a message. A server message the bundles do not know is given as its number and
     * arguments; hasVendorCode marks such messages.
     */
    public String getMessage(int messageNumber, String[] arguments, boolean hasVendorCode) {
        String text;
        try {
            text = baseMessages.getString(Integer.toString(messageNumber));
        } catch (MissingResourceException e) {
            try {
                if (localMessages == null) {
                    throw e;
                }
                text = localMessages.getString(messageNumber, arguments);
            } catch (MissingResourceException e2) {
                StringBuffer unknown = new StringBuffer(hasVendorCode ? "" : "Message ").append(messageNumber);
                for (int i = 0; arguments != null && i < arguments.length; i++) {
                    unknown.append(i == 0 ? ": {" : ", {").append(i).append('}');
                }
                text = unknown.toString();
            }
        }
        if (arguments == null || arguments.length == 0) {
            return text;
        }
        return new MessageFormat(text).format(arguments);
    }
}
