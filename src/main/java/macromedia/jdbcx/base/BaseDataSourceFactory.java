package macromedia.jdbcx.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the JNDI reference of a data source back into a data source: the common properties here,
 * the driver's own in implLoadProperties. Entries the reference lacks keep the data source's
 * defaults.
 */
public abstract class BaseDataSourceFactory implements ObjectFactory {

    private static String footprint = "$Revision:   1.0  $";

    protected abstract void implLoadProperties(Reference ref, BaseDataSource ds);

    private static String get(Reference ref, String name) {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        Class<?> type = Class.forName(ref.getClassName());
        if (!BaseDataSource.class.isAssignableFrom(type)) {
            return null;
        }
        BaseDataSource ds = (BaseDataSource) type.getDeclaredConstructor().newInstance();
        if (get(ref, "databaseName") != null) {
            ds.setDatabaseName(get(ref, "databaseName"));
        }
        if (get(ref, "description") != null) {
            ds.setDescription(get(ref, "description"));
        }
        if (get(ref, "spyAttributes") != null) {
            ds.setSpyAttributes(get(ref, "spyAttributes"));
        }
        implLoadProperties(ref, ds);
        return ds;
    }
}
