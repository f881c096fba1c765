package macromedia.jdbc.base;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of one message bundle. The bundle is the properties file named after the class:
 * BaseLocalMessages.properties for the base messages, and for a driver subclass such as
 * DB2LocalMessages its own file beside it. Keys are message numbers.
 */
public class BaseLocalMessages {

    private static String footprint = "$Revision:   1.0  $";

    protected ResourceBundle messages;

    public BaseLocalMessages() {
        messages = ResourceBundle.getBundle(getClass().getName(), Locale.getDefault(), getClass().getClassLoader(),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public String getString(String key) throws MissingResourceException {
        return messages.getString(key);
    }

    /**
     * The text of a message number; substitutions are filled in later by BaseMessages.
     */
    public String getString(int messageNumber, String[] substitutions) throws MissingResourceException {
        return getString(Integer.toString(messageNumber));
    }
}
