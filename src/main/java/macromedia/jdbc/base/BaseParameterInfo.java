package macromedia.jdbc.base;

/**
 * What is known about a parameter: its mode (1 in, 2 in/out, 4 out, 0 unknown), type and size.
 */
public class BaseParameterInfo {

    private static String footprint = "$Revision:   1.0  $";

    public int mode = 0;

    public int sqlType = java.sql.Types.OTHER;

    public String typeClassName;

    public String nativeTypeName;

    public int precision;

    public int scale;

    /** 0 no nulls, 1 nullable, 2 unknown. */
    public int nullable = 2;

    public boolean signed;
}
