/*
 * Decodes one node record from a byte array into typed readings plus an optional record time and
 * location. The constructor does all the parsing: it reads the node id and length, checks two flag
 * bits for a trailing time and location block, then picks how to decode the value from the type
 * byte at index 4. Exactly one value field is filled, matching dataType, and data holds its text
 * form. toString prints the result as JSON-like text.
 */
package rk.netDevice.sdk.p3;

/**
 * 节点数据
 */
public class NodeData {
    /**
     * 节点ID
     */
    private Short nodeId;

    /**
     * 获取：节点ID
     *
     * @return
     */
    public Short getNodeId() {
        return nodeId;
    }

    /**
     * 记录时间(默认为收到包的时间)
     */
    private Integer recordTime;

    /**
     * 获取：记录时间(默认为收到包的时间)
     *
     * @return
     */
    public Integer getRecordTime() {
        return recordTime;
    }

    /**
     * 数据类型：整型、单精浮点、双精度浮点、开关量、温湿度、字符串、地理位置
     */
    private DataTypes dataType;

    /**
     * 获取：数据类型
     *
     * @return
     */
    public DataTypes getDataType() {
        return dataType;
    }

    /**
     * 模拟数据1
     */
    private Float analog1;

    /**
     * 获取：模拟数据1
     *
     * @return
     */
    public Float getAnalog1() {
        return analog1;
    }

    /**
     * 模拟数据2
     */
    private Float analog2;

    /**
     * 获取：模拟数据2
     *
     * @return
     */
    public Float getAnalog2() {
        return analog2;
    }

    /**
     * 整型数据
     */
    private Integer intData;

    /**
     * 获取：整型数据
     *
     * @return
     */
    public Integer getIntData() {
        return intData;
    }

    /**
     * 单精浮点数据
     */
    private Float floatData;

    /**
     * 获取：单精浮点数据
     *
     * @return
     */
    public Float getFloatData() {
        return floatData;
    }

    /**
     * 双精度浮点数据
     */
    private Double doubleData;

    /**
     * 获取：双精度浮点数据
     *
     * @return
     */
    public Double getDoubleData() {
        return doubleData;
    }

    /**
     * 开关量数据
     */
    private Integer switchData;

    /**
     * 获取：开关量数据
     *
     * @return
     */
    public Integer getSwitchData() {
        return switchData;
    }

    /**
     * 字符串数据
     */
    private String stringData;

    /**
     * 获取：字符串数据
     *
     * @return
     */
    public String getStringData() {
        return stringData;
    }

    /**
     * 坐标系类型
     */
    private byte coordinateType;

    /**
     * 获取：坐标系类型
     *
     * @return
     */
    public byte getCoordinateType() {
        return coordinateType;
    }

    /**
     * 经度
     */
    private Float lng;

    /**
     * 获取：经度
     *
     * @return
     */
    public Float getLng() {
        return lng;
    }

    /**
     * 纬度
     */
    private Float lat;

    /**
     * 获取：纬度
     *
     * @return
     */
    public Float getLat() {
        return lat;
    }

    /**
     * 数据
     */
    private String data;


    /**
     * 获取：数据
     *
     * @return
     */
    public String getData() {
        return data;
    }

    protected NodeData(byte[] data) {
        // Any exception stops decoding but is swallowed. Fields set before the failure keep their
        // values, and the rest stay null or 0, so a short array gives a partly filled object.
        try {
            //节点ID（2字节）+节点数据长度（1字节）+扩展标志（1字节）+数据类型（1字节）+数据 +时间（4字节）+位置信息（9字节）
            nodeId = Common.DataUtils.getShortBig(data, 0);
            // The mask turns the signed length byte into 0..255, so 0xC8 gives 200 rather than
            // -56.
            int dataLen = data[2] & 0xFF;
            //判断是否带时间、位置信息
            byte dataTypeH = data[3];
            boolean hasTime = Common.DataUtils.getBit(dataTypeH, 8);
            boolean hasLocation = Common.DataUtils.getBit(dataTypeH, 7);
            // These are the bytes the trailing time (4) and location (9) blocks add. The string
            // and location cases subtract them from dataLen.
            int extendLen = 0;
            if (hasTime == true) extendLen += 4;
            if (hasLocation == true) extendLen += 9;
            // Offsets count from the end of the array because the value is variable length. For a
            // 30-byte record with both blocks, time is at 17..20 and location at 21..29. With time
            // only, time is at 26..29.
            if (hasTime == true) {
                byte[] time = new byte[4];
                if (hasLocation == true) {
                    System.arraycopy(data, data.length - 13,
                            time, 0,
                            4);
                } else {
                    System.arraycopy(data, data.length - 4,
                            time, 0,
                            4);
                }

                recordTime = Common.DataUtils.getIntBig(time, 0);
            } else {
                // Without a time block the record time is the current Unix time in seconds, so it
                // shows when the packet was decoded.
                recordTime = (int) (System.currentTimeMillis() / 1000);
            }
            if (hasLocation == true) {
                byte[] buffer = new byte[9];
                System.arraycopy(data, data.length - 9,
                        buffer, 0,
                        9);
                // The location block holds longitude in bytes 0..3, latitude in 4..7 and the
                // coordinate type in byte 8.
                coordinateType = buffer[8];
                lng = Common.DataUtils.getFloatBig(buffer, 0);
                lat = Common.DataUtils.getFloatBig(buffer, 4);
            }
            // Every value starts at index 5, right after node id (2), length (1), flag (1) and
            // type (1). Each pair of codes, 0x00/0x01, 0x02/0x03 and 0x04/0x05, decodes the same
            // way.
            byte type = data[4];
            switch (type) {
                case 0x00://整型数据(单字节表示)
                case 0x01://整型数据(单字节表示)
                    // The cast sign-extends, so a byte 0xFF reads as -1, not 255. The switch case
                    // at 751 does the same.
                    intData = (int) data[5];
                    dataType = DataTypes.Integer;
                    this.data = intData.toString();
                    break;
                case 0x02://短整数数据
                case 0x03://短整数数据
                    intData = (int) Common.DataUtils.getShortBig(data, 5);
                    dataType = DataTypes.Integer;
                    this.data = intData.toString();
                    break;
                case 0x04://长整数据
                case 0x05://长整数据
                    intData = Common.DataUtils.getIntBig(data, 5);
                    dataType = DataTypes.Integer;
                    this.data = intData.toString();
                    break;
                case 0x06://单精浮点
                    floatData = Common.DataUtils.getFloatBig(data, 5);
                    dataType = DataTypes.Float;
                    this.data = floatData.toString();
                    break;
                case 0x07://双精度浮点
                    doubleData = Common.DataUtils.getDoubleBig(data, 5);
                    dataType = DataTypes.Double;
                    this.data = doubleData.toString();
                    break;
                case 0x08://开关量
                    switchData = (int) data[5];
                    dataType = DataTypes.Switch;
                    this.data = switchData.toString();
                    break;
                case 0x09://模拟量
                    // Each reading is a big-endian short scaled by 1/10. Bytes 0x00FA give 250,
                    // which becomes 25.0.
                    analog1 = Common.DataUtils.getShortBig(data, 5) / 10.0f;
                    analog2 = Common.DataUtils.getShortBig(data, 7) / 10.0f;
                    dataType = DataTypes.TemHum;
                    this.data = analog1 + "," + analog2;
                    break;
                case 0x0A: //字符串数据
                    // The string byte count is dataLen minus extendLen minus 2. With dataLen 10
                    // and no extensions that gives 8 bytes from index 5. When the result is 0 or
                    // less, stringData and data stay null.
                    if ((dataLen - extendLen - 2) > 0) {
                        byte[] buffer = new byte[dataLen - extendLen - 2];
                        System.arraycopy(data, 5,
                                buffer, 0,
                                buffer.length);
                        try {
                            // A decoding failure is swallowed and leaves stringData null.
                            stringData = new String(buffer, "GB2312");
                        } catch (Exception e) {

                        }
                    }
                    dataType = DataTypes.String;
                    this.data = stringData;
                    break;
                case 0x0B: //地理位置数据
                    // This uses the same byte count as the string case. When the count is under 9,
                    // reading buffer[8] throws, and the outer catch leaves dataType unset. Decoded
                    // values replace any location taken from the trailing block.
                    if ((dataLen - extendLen - 2) > 0) {
                        byte[] buffer = new byte[dataLen - extendLen - 2];
                        System.arraycopy(data, 5,
                                buffer, 0,
                                buffer.length);
                        coordinateType = buffer[8];
                        lng = Common.DataUtils.getFloatBig(buffer, 0);
                        lat = Common.DataUtils.getFloatBig(buffer, 4);
                    }
                    dataType = DataTypes.LatLng;
                    this.data = lng + "," + lat;
                    break;
                // For an unknown type code, dataType and data stay null. Time and location are
                // still set.
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 转换成json字符串
     *
     * @return
     */
    @Override
    public String toString() {
        // Values that were never set print as null. Without a location, the location field reads
        // "null,null". Quotes and backslashes in data are escaped.
        return "{" +
                "\"nodeId\"" + ":" + nodeId +
                ",\"dataType\"" + ":" + "\"" + dataType + "\"" +
                ",\"data\"" + ":" + "\"" + String.valueOf(data).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
                ",\"recordTime\"" + ":" + recordTime +
                ",\"location\"" + ":" + "\"" + lng + "," + lat + "\"" +
                ",\"coordinateType\"" + ":" + coordinateType +
                '}';
    }
}
