/*
 * Maps the one-byte type codes 0x00 through 0x0A onto eleven parameter value types, each constant
 * keeping its own code.
 */
package rk.netDevice.sdk.p3;

public enum ParamValueTypes {
    INT8U(0x00), INT8S(0x01),
    INT16U(0x02), INT16S(0x03),
    INT32U(0x04), INT32S(0x05),
    FLOAT(0x06),  CHAR(0x07),
    STRING(0x08), IP(0x09),
    DOUBLE(0x0A);

    /**
     * The code each constant was declared with; valueOf below does not read it, so a new constant
     * needs both a code here and a matching case there.
     */
    private final int value;
    ParamValueTypes(int value) {
        this.value = value;
    }

    /**
     * Reverse lookup from a type code, overloading the enum's string valueOf; for example 0x06
     * gives FLOAT, while any code outside 0x00 to 0x0A, such as 0x0B, gives null instead of
     * throwing, so callers must check the result.
     */
    public static ParamValueTypes valueOf(int value) {
        switch (value) {
            case 0x00:
                return ParamValueTypes.INT8U;
            case 0x01:
                return ParamValueTypes.INT8S;
            case 0x02:
                return ParamValueTypes.INT16U;
            case 0x03:
                return ParamValueTypes.INT16S;
            case 0x04:
                return ParamValueTypes.INT32U;
            case 0x05:
                return ParamValueTypes.INT32S;
            case 0x06:
                return ParamValueTypes.FLOAT;
            case 0x07:
                return ParamValueTypes.CHAR;
            case 0x08:
                return ParamValueTypes.STRING;
            case 0x09:
                return ParamValueTypes.IP;
            case 0x0A:
                return ParamValueTypes.DOUBLE;
            default:
                return null;
        }
    }
}
