package macromedia.jdbcx.base;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseMessages;

/**
 * Finds the driver classes that belong to a data source class: for
 * macromedia.jdbcx.db2.DB2DataSource, the driver DB2 in macromedia.jdbc.db2.
 */
public final class BaseClassUtilityX {

    private static String footprint = "$Revision:   1.0  $";

    private BaseClassUtilityX() {
    }

    static String driverName(BaseDataSource dataSource) {
        String name = dataSource.getClass().getSimpleName();
        return name.substring(0, name.length() - "DataSource".length());
    }

    static String driverPackage(BaseDataSource dataSource) {
        return dataSource.getClass().getPackage().getName().replace(".jdbcx.", ".jdbc.");
    }

    /**
     * A new, unopened connection of the data source's driver.
     */
    public static BaseConnection getConnection(BaseDataSource dataSource) throws SQLException {
        String className = driverPackage(dataSource) + "." + driverName(dataSource) + "Connection";
        try {
            return (BaseConnection) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new SQLException(e.toString(), "HY000", e);
        }
    }

    /**
     * The messages of the data source's driver.
     */
    public static BaseMessages getMessages(BaseDataSource dataSource) {
        return BaseMessages.forDriver(driverPackage(dataSource), driverName(dataSource));
    }
}
