/*
 * Builds a warning chain from message numbers, with texts resolved from the message catalog. It
 * then checks order, text, SQLState and vendor code, and that clear empties the chain.
 */
package macromedia.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLWarning;

import org.junit.Test;

/**
 * Job C5: warnings come back as a SQLWarning chain with text, SQLState and vendor code.
 */
public class BaseWarningsTest {

    @Test
    public void chainKeepsOrderTextStateAndCode() throws Exception {
        BaseWarnings warnings = new BaseWarnings(new BaseMessages(null));
        // With only a number given, the SQLState is empty and the vendor code is 0.
        warnings.add(6009);
        warnings.add(6007, new String[] {"3"}, "07009", 42);
        // For 4711 the text becomes the number, a colon and the argument.
        warnings.add(4711, new String[] {"server text"}, "01000", 4711);

        SQLWarning first = warnings.get();
        assertEquals("The object has been closed.", first.getMessage());
        assertEquals("", first.getSQLState());
        assertEquals(0, first.getErrorCode());

        SQLWarning second = first.getNextWarning();
        assertEquals("Invalid parameter index 3.", second.getMessage());
        assertEquals("07009", second.getSQLState());
        assertEquals(42, second.getErrorCode());

        SQLWarning third = second.getNextWarning();
        assertEquals("4711: server text", third.getMessage());
        assertNull(third.getNextWarning());

        warnings.clear();
        assertNull(warnings.get());
        // After clear, a new add starts a fresh chain with a single warning.
        warnings.add(6011, "01000");
        assertEquals("This operation is not supported.", warnings.get().getMessage());
        assertNull(warnings.get().getNextWarning());
    }
}
