/*
 * Tests the URL parser for the driver name DB2 against accepted and refused URL forms. One
 * properties object is shared by every parse within a test, so each check reads the values set by
 * the parse just before it.
 */
package macromedia.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job C1: the URL forms the parser takes, where their parts land, and the forms it refuses.
 */
public class BaseURLParserConnectDriversTest {

    private BaseConnectionProperties props = new BaseConnectionProperties(new BaseDriverPropertyInfos());

    private boolean parse(String url) throws Exception {
        return new BaseURLParserConnectDrivers().parse("DB2", url, props);
    }

    @Test
    public void serverPortAndAttributesLandInTheProperties() throws Exception {
        assertTrue(parse("jdbc:db2://dbhost:50000;databaseName=SAMPLE;user=joe"));
        assertEquals("dbhost", props.get("serverName"));
        assertEquals("50000", props.get("portNumber"));
        assertEquals("SAMPLE", props.get("databaseName"));
        // The user attribute is stored under the key USER.
        assertEquals("joe", props.get("USER"));
    }

    @Test
    public void prefixesCaseAndOptionalParts() throws Exception {
        // Prefix matching ignores case, and the extra driver prefixes may appear alone or together
        // before the driver name.
        assertTrue(parse("JDBC:merant:DB2://h1:1"));
        assertTrue(parse("jdbc:macromedia_direct:db2://h2;a=b"));
        assertEquals("h2", props.get("serverName"));
        assertTrue(parse("jdbc:merant:macromedia_direct:DB2://h5:2"));
        assertEquals("h5", props.get("serverName"));
        assertTrue(parse("jdbc:db2://h3"));
        assertEquals("h3", props.get("serverName"));
        // A URL with no host part at all is accepted.
        assertTrue(parse("jdbc:db2"));
        assertTrue(parse("jdbc:db2://h4;empty=;k=v"));
        // An attribute with an empty value is not stored, while the attribute after it still is.
        assertNull(props.get("empty"));
        assertEquals("v", props.get("k"));
    }

    @Test
    public void refusedForms() throws Exception {
        // In order, these refuse a wrong scheme, another driver name, a longer driver name, a
        // prefix fused to the name, an empty host, a non-numeric port, an empty port, an attribute
        // without =, an attribute with no name, and a truncated prefix.
        assertFalse(parse("odbc:db2://h:1"));
        assertFalse(parse("jdbc:sybase://h:1"));
        assertFalse(parse("jdbc:db2x://h:1"));
        assertFalse(parse("jdbc:merantdb2://h:1"));
        assertFalse(parse("jdbc:db2://:50000"));
        assertFalse(parse("jdbc:db2://h:port"));
        assertFalse(parse("jdbc:db2://h:;a=b"));
        assertFalse(parse("jdbc:db2://h:1;a=b;c"));
        assertFalse(parse("jdbc:db2://h:1;=b"));
        assertFalse(parse("jdb"));
    }

    @Test
    public void withoutPropertiesOnlyPrefixAndDriverAreChecked() throws Exception {
        BaseURLParserConnectDrivers parser = new BaseURLParserConnectDrivers();
        // With null properties the host, port and attributes are not validated, so a bad port and
        // a bare attribute still pass.
        assertTrue(parser.parse("DB2", "jdbc:db2://h:notaport;c", null));
        assertFalse(parser.parse("DB2", "jdbc:sybase://h:1", null));
    }
}
