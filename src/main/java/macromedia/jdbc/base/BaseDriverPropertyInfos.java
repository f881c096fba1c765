/*
 * Holds the property descriptions a connection supplies, keyed by lower-cased name and kept in
 * insertion order, with a separate map of defaults. getDriverPropertyInfo hands out copies whose
 * values come from a property set or from the defaults.
 */
package macromedia.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The connection properties a driver describes, with description, default and choices. Names
 * are matched without regard to case.
 */
public class BaseDriverPropertyInfos {

    private static String footprint = "$Revision:   1.0  $";

    private LinkedHashMap<String, DriverPropertyInfo> infos = new LinkedHashMap<String, DriverPropertyInfo>();

    private LinkedHashMap<String, String> defaults = new LinkedHashMap<String, String>();

    public void put(String name, String description, String defaultValue, String[] choices, boolean required) {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        // Both maps use the lower-cased name, so putting Host after HOST replaces the entry in its
        // old place, while the stored info keeps the name as last given.
        infos.put(name.toLowerCase(), info);
        defaults.put(name.toLowerCase(), defaultValue);
    }

    public String getDefault(String name) {
        return defaults.get(name.toLowerCase());
    }

    /**
     * The descriptions, each with its value from props where props has one, else its default.
     */
    public DriverPropertyInfo[] getDriverPropertyInfo(BaseConnectionProperties props) {
        ArrayList<DriverPropertyInfo> result = new ArrayList<DriverPropertyInfo>();
        for (DriverPropertyInfo info : infos.values()) {
            // Each copy is new, so a caller can change its name, value or flags without touching
            // the stored entry; the choices array is shared, not copied.
            DriverPropertyInfo copy = new DriverPropertyInfo(info.name, props == null ? info.value : props.get(info.name));
            copy.description = info.description;
            copy.choices = info.choices;
            copy.required = info.required;
            result.add(copy);
        }
        return result.toArray(new DriverPropertyInfo[result.size()]);
    }
}
