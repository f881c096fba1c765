/*
 * Holds a connection's property values keyed by lower-cased name, in the order each name was first
 * put, and answers lookups from them or else from the default the property descriptions give. A
 * later put of the same name in any case replaces the earlier value.
 */
package macromedia.jdbc.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The properties a connection is opened with: the values set by the URL or the caller, else the
 * defaults the driver's property descriptions give. Names are matched without regard to case.
 */
public class BaseConnectionProperties {

    private static String footprint = "$Revision:   1.0  $";

    private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    private BaseDriverPropertyInfos propertyInfos;

    public BaseConnectionProperties(BaseDriverPropertyInfos propertyInfos) {
        this.propertyInfos = propertyInfos;
    }

    public void put(String name, String value) {
        values.put(name.toLowerCase(), value);
    }

    /**
     * Adds every entry of the caller's properties.
     */
    public void putAll(Properties properties) {
        if (properties != null) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                put(entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
    }

    public String get(String name) {
        String key = name.toLowerCase();
        // A name stored with a null value counts as unset, so the default shows through. The
        // default is looked up with the name as the caller passed it, not lower-cased.
        if (values.containsKey(key) && values.get(key) != null) {
            return values.get(key);
        }
        return propertyInfos == null ? null : propertyInfos.getDefault(name);
    }

    public BaseDriverPropertyInfos getPropertyInfos() {
        return propertyInfos;
    }
}
