/*
 * Wraps a login frame by handing its bytes to DataFrame with the flag true.
 */
package rk.netDevice.sdk.p3;

/**
 * 终端登录数据包
 */
public class LoginData extends DataFrame {
    protected LoginData(byte[] data) {
        super(data,true);
    }
}
