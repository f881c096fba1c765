/*
 * Pairs a bound parameter with the FD:OCA type and length it is described with on the wire, and
 * tracks LOB output values that arrive as extended data after the row.
 */
package macromedia.jdbc.db2.drda;

import macromedia.jdbc.base.BaseParameter;

/**
 * A parameter with the FD:OCA type and length it travels as.
 */
public class DRDAParameter {

    private static String footprint = "$Revision:   1.0  $";

    public BaseParameter parameter;

    public int fdocaType;

    /** Length, or for decimals precision in the high byte and scale in the low byte. */
    public int length;

    public int scale;

    public boolean isOutput;

    /** The value is a 4-byte LOB locator. */
    public boolean isLobLocator;

    /** A LOB output value sent as extended data after the row, and whether it was read. */
    public boolean hasExtendedData;

    public boolean readExtendedData;

    public int lobLength;

    public DRDAParameter(BaseParameter parameter, int fdocaType, int length, int scale, boolean isOutput) {
        this.parameter = parameter;
        this.fdocaType = fdocaType;
        this.length = length;
        this.scale = scale;
        this.isOutput = isOutput;
    }
}
