package rk.netDevice.sdk.p3;

/**
 * 数据监听器接口
 */
public interface IDataListener {
    /**
     * 接收终端登录数据包
     *
     * @param data 数据对象
     */
    void receiveLoginData(LoginData data);

    /**
     * 接收遥控响应数据包
     *
     * @param data 数据对象
     */
    void receiveTelecontrolAck(TelecontrolAck data);

    /**
     * 接收实时数据包
     *
     * @param data 数据对象
     */
    void receiveRealTimeData(RealTimeData data);

    /**
     * 接收主动存储数据包
     *
     * @param data 数据对象
     */
    void receiveStoreData(StoreData data);

    /**
     * 接收读存储数据条数应答包
     *
     * @param data 数据对象
     */
    void receiveStoreDataCount(StoreDataCount data);

    /**
     * 读存储数据应答包
     *
     * @param data 数据对象
     */
    void receiveStoreDataAck(StoreDataAck data);

    /**
     * 对时应答包
     *
     * @param data 数据对象
     */
    void receiveTimingAck(TimingAck data);

    /**
     * 收到参数词典标识应答包
     *
     * @param data 数据对象
     */
    void receiveParamIds(ParamIds data);

    /**
     * 收到参数词典 读取、设置应答包
     *
     * @param data 数据对象
     */
    void receiveParamItems(ParamItems data);

    /**
     * 收到受影响的参数合集
     *
     * @param data
     */
    void receiveAffectedParamItems(AffectedParamItems data);

    /**
     * 收到 透传数据应答帧
     *
     * @param data
     */
    void receiveDataTransAck(DataTransAck data);
}
