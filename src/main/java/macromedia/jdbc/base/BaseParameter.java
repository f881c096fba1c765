package macromedia.jdbc.base;

/**
 * A parameter value with the SQL type it is sent as.
 */
public class BaseParameter extends BaseData {

    private static String footprint = "$Revision:   1.0  $";

    public int sqlType;

    public int scale;

    public BaseParameter(int sqlType, int type, Object data) {
        super(type, data);
        this.sqlType = sqlType;
    }
}
