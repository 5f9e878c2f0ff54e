/*
 * Parses an upstream pass-through frame into a channel number and its payload; no reply frame is
 * built.
 */
package rk.netDevice.sdk.p3;

/**
 * 透传数据
 */
public class DataTransAck extends DataFrame {

    /**
     * 通道号
     */
    private Integer channelNo;

    /**
     * @return 通道号
     */
    public Integer getChannelNo() {
        return channelNo;
    }

    /**
     * 数据
     */
    private byte[] transData;

    /**
     * @return 数据
     */
    public byte[] getTransData() {
        return transData;
    }

    /**
     * @param data 上行数据
     */
    protected DataTransAck(byte[] data) {
        super(data, false);
    }

    @Override
    protected void resolveAppData(byte[] appData) {
        // Null or empty appData leaves both fields null.
        if (appData != null && appData.length > 0) {
            //通道号
            this.channelNo = (int) appData[0];
            if (appData.length < 3) {
                this.transData = new byte[0];
                return;
            }
            //透传数据长度
            short len = Common.DataUtils.getShortBig(appData, 1);
            // The copy is capped by the bytes actually present after the 3-byte header; with 10
            // bytes of appData and a declared length of 20, 7 bytes are copied.
            int available = appData.length - 3;
            int copyLen = Math.min(len & 0xFFFF, available);
            //透传数据
            this.transData = new byte[copyLen];
            System.arraycopy(appData, 3, this.transData, 0, this.transData.length);
        }
    }
}
