/*
 * Base for every frame: it holds the sequence number, device address, marker and optional command
 * data, and assembles them into an encoded downstream frame. Outgoing commands use the
 * address-and-sequence constructor, set the marker and data, then call generateDownstreamFrame.
 * Received frames use the byte-array constructor, which splits the raw data and passes the
 * application part to resolveAppData. When an acknowledgement is needed, it builds a reply that
 * reuses the received sequence number, address and marker.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public abstract class DataFrame {

    private byte[] seqNumBuffer;
    private byte[] deviceAddrBuffer;
    private boolean needAck = true;
    protected byte[] markCodeBuffer;
    protected byte[] commandDataBuffer;
    private byte[] downstreamFrame;

    /**
     * @return 设备地址
     */
    public Integer getDeviceAddr() {
        return Common.DataUtils.getIntAddress(this.deviceAddrBuffer);
    }

    /**
     * @return 序列号
     */
    public Short getSeqNum() {
        return Common.DataUtils.getShortBig(this.seqNumBuffer, 0);
    }

    /**
     * @return 下发数据帧
     */
    protected byte[] getDownstreamFrame() {
        return this.downstreamFrame;
    }

    /**
     * @return 是否需要应答
     */
    protected boolean isNeedAck() {
        return this.needAck;
    }

    /**
     * @return 标记符
     */
    protected String getMarkCode() {
        return Common.DataUtils.getHexString(this.markCodeBuffer).toUpperCase();
    }

    /**
     * Layout: header, sequence (2), length placeholder (2), address, marker (2), command data,
     * four reserved bytes, tail. The first two reserved bytes are later overwritten by the
     * encryption result and the next two by the CRC.
     */
    protected void generateDownstreamFrame() {
        List<Byte> list = new ArrayList<>();
        //帧头
        list.add((byte) 0xAA);
        //序列号
        list.add(this.seqNumBuffer[0]);
        list.add(this.seqNumBuffer[1]);
        //数据长度占位
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        //地址
        for (byte b : this.deviceAddrBuffer) {
            list.add(b);
        }
        //标识符
        list.add(this.markCodeBuffer[0]);
        list.add(this.markCodeBuffer[1]);
        //数据区
        short dataLen = 6;
        // The length counts 6 plus the command data length, so a 4-byte data area gives 10 and no
        // data area leaves it at 6.
        if (null != this.commandDataBuffer) {
            dataLen += this.commandDataBuffer.length;
            for (byte b : this.commandDataBuffer) {
                list.add(b);
            }
        }
        //附加数据
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        //帧尾
        list.add((byte) 0x16);
        //数据长度
        byte[] len = Common.DataUtils.getBytesBig(dataLen);
        //转换为byte[]
        this.downstreamFrame = new byte[list.size()];
        // The length is written into bytes 3 and 4 only after this copy, and before encryption and
        // CRC, because both of those cover these bytes.
        for (int i = 0; i < list.size(); i++) {
            this.downstreamFrame[i] = list.get(i);
        }
        //填入数据长度
        this.downstreamFrame[3] = len[0];
        this.downstreamFrame[4] = len[1];
        //加密
        byte[] encrypt = Common.DataHelper.encrypt(this.downstreamFrame, 0, this.downstreamFrame.length - 5);
        //填入加密数据
        this.downstreamFrame[this.downstreamFrame.length - 5] = encrypt[0];
        // Encryption covered everything before the four reserved bytes; the CRC is computed only
        // after both encrypted bytes are stored, so it covers them too.
        this.downstreamFrame[this.downstreamFrame.length - 4] = encrypt[1];
        //crc校验
        byte[] crc = Common.DataHelper.crc16(this.downstreamFrame, 0, this.downstreamFrame.length - 3);
        //填入crc
        this.downstreamFrame[this.downstreamFrame.length - 3] = crc[0];
        this.downstreamFrame[this.downstreamFrame.length - 2] = crc[1];
    }

    /**
     * 解析应用层数据
     *
     * @param appData 应用层数据
     */
    protected void resolveAppData(byte[] appData) {
    }

    /**
     * @param data    上行数据
     * @param needAck 是否需要相应数据
     */
    protected DataFrame(byte[] data, boolean needAck) {
        this.seqNumBuffer = Common.DataHelper.getSeq(data);//序列号
        this.deviceAddrBuffer = Common.DataHelper.getDevAddr(data);//设备地址
        this.markCodeBuffer = Common.DataHelper.getMarkCode(data);//标记符
        // resolveAppData runs inside this constructor, before any subclass field initializer runs;
        // a subclass field with an initializer would overwrite what the override stored, so fields
        // filled there must be declared without one.
        resolveAppData(Common.DataHelper.getAppData(data));
        // needAck is assigned after resolveAppData, so an override that calls isNeedAck while
        // parsing sees the default true.
        this.needAck = needAck;
        if (needAck) {
            generateDownstreamFrame();
        }
    }

    /**
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     */
    protected DataFrame(int deviceAddr, short seqNum) {
        // markCodeBuffer is not set here; a subclass must assign it before calling
        // generateDownstreamFrame, which indexes it.
        this.seqNumBuffer = Common.DataUtils.getBytesBig(seqNum);//序列号
        this.deviceAddrBuffer = Common.DataUtils.getBytesAddress(deviceAddr);//设备地址
    }
}
