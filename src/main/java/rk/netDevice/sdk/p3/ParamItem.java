/*
 * Holds one parameter dictionary entry: its id, value type, name, limits and allowed values, plus
 * an optional text value. DeviceParamManager supplies template items without values. create checks
 * a user value against a template's type, byte limit, numeric range and allowed values, then
 * returns a copy that carries the value. toBytes turns a valued item into the id, a length byte
 * and the value bytes for a downstream frame. The setters for value and limits are
 * package-private, so outside code gets valued items only through create.
 */
package rk.netDevice.sdk.p3;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 参数词典 项
 */
public class ParamItem {
    /**
     * 参数编号
     */
    private short paramId;

    /**
     * 获取：参数编号
     *
     * @return
     */
    public short getParamId() {
        return paramId;
    }

    /**
     * 数据单元标识
     */
    private ParamValueTypes paramValueType;

    /**
     * 获取：数据单元标识
     *
     * @return
     */
    public ParamValueTypes getParamValueType() {
        return paramValueType;
    }

    /**
     * 中文名称
     */
    private String paramName;

    /**
     * 获取：中文名称
     *
     * @return
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * The value stays as text. toBytes parses it again by paramValueType each time it runs, so it
     * must stay parseable for that type.
     */
    private String value;

    /**
     * 值
     *
     * @return
     */
    public String getValue() {
        return value;
    }

    /**
     * 字符串最大字节数
     */
    private int maxStrLength;

    /**
     * 字符串最大字节数
     *
     * @return
     */
    public int getMaxStrLength() {
        return maxStrLength;
    }

    /**
     * 最小值
     */
    private int minValue;

    /**
     * 最小值
     *
     * @return
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * 最大值
     */
    private int maxValue;

    /**
     * 最大值
     *
     * @return
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * 可取值字段描述，如："无效：255、时：2、日：1、月：3、年：4"
     */
    private Map<String, String> valueDescription;

    /**
     * 可取值字段描述，如："无效：255、时：2、日：1、月：3、年：4"
     *
     * @return
     */
    public Map<String, String> getValueDescription() {
        return valueDescription;
    }

    /**
     * 设置：参数编号
     *
     * @param paramId
     */
    public void setParamId(short paramId) {
        this.paramId = paramId;
    }

    /**
     * 设置：数据单元标识
     *
     * @param paramValueType
     */
    public void setParamValueType(ParamValueTypes paramValueType) {
        this.paramValueType = paramValueType;
    }

    /**
     * 设置：中文名称
     *
     * @param paramName
     */
    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * 设置：值
     *
     * @param value
     */
    void setValue(String value) {
        this.value = value;
    }

    /**
     * 设置：字符串最大字节数
     *
     * @param maxStrLength
     */
    void setMaxStrLength(int maxStrLength) {
        this.maxStrLength = maxStrLength;
    }

    /**
     * 设置：最小值
     *
     * @param minValue
     */
    void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * 设置：最大值
     *
     * @param maxValue
     */
    void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * 设置：可取值字段描述，如："无效：255、时：2、日：1、月：3、年：4"
     *
     * @param valueDescription
     */
    void setValueDescription(Map<String, String> valueDescription) {
        this.valueDescription = valueDescription;
    }

    ParamItem(short paramId, ParamValueTypes paramValueType,
              String paramName,
              int maxStrLength, int minValue, int maxValue,
              Map<String, String> valueDescription) {
        this.paramId = paramId;
        this.paramValueType = paramValueType;
        this.paramName = paramName;
        this.maxStrLength = maxStrLength;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueDescription = valueDescription;
    }

    /**
     * The copy gets the same valueDescription map reference, not a new map. The template keeps no
     * value, so repeated create calls never change the dictionary entry.
     */
    ParamItem copy(String value) {
        ParamItem item = new ParamItem(paramId, paramValueType, paramName, maxStrLength, minValue, maxValue, valueDescription);
        item.setValue(value);
        return item;
    }

    /**
     * 创建参数对象
     *
     * @param paramId 参数ID
     * @param value   值
     * @return 参数对象
     * @throws Exception
     */
    public static ParamItem create(short paramId, String value) throws Exception {
        ParamItem item = DeviceParamManager.getInstance().getParamItem(paramId);
        if (item == null) throw new Exception("参数编号不存在");
        boolean isNum = false;
        try {
            // This block only checks that the value parses; the result is thrown away. Any
            // exception here becomes the same format error, including one from a null value or a
            // null type. Value types with no case pass with no check.
            switch (item.getParamValueType()) {
                case INT8U:
                case INT8S:
                case INT16U:
                case INT16S:
                    // The 8-bit and 16-bit types all accept the short range -32768..32767 here.
                    // Only the dictionary range below can narrow this.
                    Short.parseShort(value);
                    isNum = true;
                    break;
                case INT32U:
                case INT32S:
                    // parseInt rejects decimals, so "1.5" fails for the 32-bit types even though
                    // parseFloat would accept it.
                    Integer.parseInt(value);
                    Float.parseFloat(value);
                    isNum = true;
                    break;
                case FLOAT:
                    Float.parseFloat(value);
                    isNum = true;
                    break;
                case DOUBLE:
                    Double.parseDouble(value);
                    isNum = true;
                    break;
                case CHAR:
                    // This throws on an empty string, so CHAR needs at least one character. Any
                    // further characters are ignored.
                    value.charAt(0);
                    break;
                case STRING:
                    byte[] strBuf = value.getBytes("gb2312");
                    // toBytes gives the length one byte; the dictionary may set a lower maximum.
                    if (strBuf.length > 255 || (item.getMaxStrLength() > 0 && strBuf.length > item.getMaxStrLength())) throw new Exception();
                    break;
                case IP:
                    // toBytes takes four dotted numbers, so a host name is refused before any lookup.
                    if (!value.matches("\\d{1,3}(\\.\\d{1,3}){3}")) throw new Exception();
                    Inet4Address.getByName(value);
                    break;
            }
        } catch (Exception e) {
            throw new Exception("数据输入格式错误");
        }

        // Range checking applies only to numeric types, and only when the maximum is above the
        // minimum. Equal bounds such as 0 and 0 mean no limit. With a minimum of 0 and a maximum
        // of 100, the value "150" throws the message built from the name and both bounds.
        if (isNum == true && item.getMaxValue() > item.getMinValue()) {
            try {
                double v = Double.parseDouble(value);
                if (v < item.getMinValue() || v > item.getMaxValue()) {
                    throw new Exception(String.format("%s 取值范围在%d和%d之间",
                            item.getParamName(),
                            item.getMinValue(),
                            item.getMaxValue()));
                }
            } catch (NumberFormatException e) {
                throw new Exception("数据输入格式错误");
            }
        }

        if (item.getValueDescription() != null) {
            // The value must match a key exactly as text. With a key "1", the value "01" is
            // refused even though it is numerically equal. The message lists every key:description
            // pair, each followed by 、.
            if (item.getValueDescription().containsKey(value) == false) {
                String msg = "取值范围在 ";
                for (String key : item.getValueDescription().keySet()) {
                    msg += key + ":" + item.getValueDescription().get(key) + "、";
                }
                msg += "之间";
                throw new Exception(msg);
            }
        }
        return item.copy(value);
    }

    /**
     * 转换成字节集合
     *
     * @return 字节集合
     */
    List<Byte> toBytes() {
        // The output is the id bytes, then one length byte, then the value bytes. The numeric
        // buffers come from the big-endian helpers.
        List<Byte> byteList = new ArrayList<>();
        byte[] paramIdBuf = Common.DataUtils.getBytesBig(paramId);
        byteList.addAll(Common.Utils.convertToList(paramIdBuf));
        switch (paramValueType) {
            case INT8U:
            case INT8S:
                byteList.add((byte) 0x01);
                // The length byte is fixed at 1, and the cast keeps only the low 8 bits. "200"
                // becomes 0xC8, and "300" becomes 44.
                byteList.add((byte) Short.parseShort(value));
                break;
            case INT16U:
            case INT16S:
                byte[] shortBuf = Common.DataUtils.getBytesBig(Short.parseShort(value));
                byteList.add((byte) shortBuf.length);
                byteList.addAll(Common.Utils.convertToList(shortBuf));
                break;
            case INT32U:
            case INT32S:
                byte[] intBuf = Common.DataUtils.getBytesBig(Integer.parseInt(value));
                byteList.add((byte) intBuf.length);
                byteList.addAll(Common.Utils.convertToList(intBuf));
                break;
            case FLOAT:
                byte[] floatBuf = Common.DataUtils.getBytesBig(Float.parseFloat(value));
                byteList.add((byte) floatBuf.length);
                byteList.addAll(Common.Utils.convertToList(floatBuf));
                break;
            case DOUBLE:
                byte[] doubleBuf = Common.DataUtils.getBytesBig(Double.parseDouble(value));
                byteList.add((byte) doubleBuf.length);
                byteList.addAll(Common.Utils.convertToList(doubleBuf));
                break;
            case CHAR:
                byte charByte = Common.Utils.getByte(value.charAt(0));
                byteList.add((byte) 1);
                byteList.add(charByte);
                break;
            case STRING:
                try {
                    byte[] strBuf = value.getBytes("gb2312");
                    byteList.add((byte) strBuf.length);
                    byteList.addAll(Common.Utils.convertToList(strBuf));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case IP:
                byteList.add((byte) 4);
                String[] strArray = value.split("\\.");
                for (String s : strArray) {
                    byteList.add((byte) Short.parseShort(s));
                }
                break;
        }
        return byteList;
    }
}
