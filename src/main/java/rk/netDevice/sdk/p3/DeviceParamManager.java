/*
 * Loads a binary parameter dictionary file into a shared cache keyed by parameter id, then uses
 * that cache to decode device parameter payloads. setParamFile reads the file through
 * loadParamFile, which checks a SHA-256 trailer and parses the records, and then merges the items
 * into dictCache. resolve walks a payload entry by entry, looks up each id through getParamItem,
 * and fills a copy of the cached item with a value decoded by its type. A dictionary must be
 * loaded before resolve, because ids missing from the cache are dropped.
 */
package rk.netDevice.sdk.p3;

import io.netty.util.internal.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceParamManager {

    /**
     * Eagerly created single instance; the private constructor keeps it the only one, so every
     * caller shares one dictCache.
     */
    private static DeviceParamManager instance = new DeviceParamManager();

    static DeviceParamManager getInstance() {
        return instance;
    }

    /**
     * 加载字典表文件
     *
     * @param paramFile 文件路径
     * @return DeviceParamManager
     */
    DeviceParamManager setParamFile(String paramFile) {
        // A load failure throws IllegalArgumentException and leaves earlier cache entries in
        // place. An item whose id is already cached replaces the earlier entry.
        try {
            List<ParamItem> itemList = loadParamFile(paramFile);
            for (ParamItem item : itemList) {
                dictCache.put(item.getParamId(), item);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("参数词典文件加载失败: " + paramFile, ex);
        }
        return this;
    }

    private Map<Short, ParamItem> dictCache = new HashMap<>();

    private DeviceParamManager() {
    }

    /**
     * @param data   源数据
     * @param offset 开始位
     * @param len    长度
     * @return sha256摘要
     */
    private byte[] sha256(byte[] data, int offset, int len) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data, offset, len);
            return messageDigest.digest();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the result is still 32 bytes long, so the comparison loop
            // in loadParamFile stays in bounds.
            return new byte[32];
        }
    }


    /**
     * 提前参数字典文件
     *
     * @param fileName 文件名
     * @return 字典列表
     */
    private List<ParamItem> loadParamFile(String fileName) throws IOException {
        List<ParamItem> dictItems = new ArrayList<>();
        FileInputStream input = new FileInputStream(fileName);
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();
        // The last 32 bytes of the file hold the SHA-256 of everything before them. A file shorter
        // than 32 bytes makes the copy throw.
        byte[] fileHashCode = new byte[32];
        System.arraycopy(buffer, buffer.length - 32, fileHashCode, 0, fileHashCode.length);
        byte[] hashCode = sha256(buffer, 0, buffer.length - 32);
        //检验hashcode
        for (int i = 0; i < hashCode.length; i++) {
            // Any differing byte throws IOException, which setParamFile wraps as
            // IllegalArgumentException; records are parsed only after this check, so nothing from
            // a file that fails it reaches the cache.
            if (hashCode[i] != fileHashCode[i]) {
                throw new IOException("摘要错误");
            }
        }
        //序列化开始
        //字典数量
        int dictCount = Common.DataUtils.getIntLittle(buffer, 0);
        // After the 4-byte record count, each record has a 30-byte header (a 4-byte unused length,
        // a 2-byte id and six 4-byte ints), followed by the name and description bytes; a record
        // with a 6-byte name and an empty description spans 36 bytes.
        int idx = 4;//开始位
        for (int i = 0; i < dictCount; i++) {
            //id序列文本片段长度（未使用）
            Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //id
            short dictId = Common.DataUtils.getShortLittle(buffer, idx);
            idx += 2;//开始位
            //类型
            int dictType = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //最小值
            int minValue = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //最大值
            int maxValue = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //最大长度
            int maxStrLen = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //字典名字长度
            int dictNameLen = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //取值说明长度
            int vdLen = Common.DataUtils.getIntLittle(buffer, idx);
            idx += 4;//开始位
            //字典名字
            byte[] dictName = new byte[dictNameLen];
            System.arraycopy(buffer, idx, dictName, 0, dictName.length);
            idx += dictNameLen;//开始位
            //取值说明
            byte[] vd = new byte[vdLen];
            System.arraycopy(buffer, idx, vd, 0, vd.length);
            idx += vdLen;//开始位
            //解码字典名
            for (int b = 0; b < dictName.length; b++) {
                // The stored name and description bytes are each lowered by 0x33, wrapping within
                // a byte, before UTF-8 decoding.
                dictName[b] -= 0x33;
            }
            String dictNameStr = new String(dictName, "utf8");
            //解码参数说明
            for (int b = 0; b < vd.length; b++) {
                vd[b] -= 0x33;
            }
            String vdStr = new String(vd, "utf8");
            Map<String, String> vdMap = getValueDescription(vdStr);
            dictItems.add(new ParamItem(dictId, ParamValueTypes.valueOf(dictType), dictNameStr, maxStrLen, minValue, maxValue, vdMap));
        }
        return dictItems;
    }

    /**
     * Parses a flat key:value list. For {"0":"off","1":"on"} the comma split gives two pieces,
     * stripping quotes and braces leaves 0:off and 1:on, and the map gets 0 to off and 1 to on. A
     * piece without a colon throws inside the loop and is skipped, and a null or empty string
     * gives null instead of an empty map.
     */
    private Map<String, String> getValueDescription(String str) {
        if (StringUtil.isNullOrEmpty(str)) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        String[] itemList = str.split(",");
        for (String item : itemList) {
            try {
                String s = item.replace("\"", "").replace("{", "").replace("}", "");
                String[] kv = s.split(":");
                res.put(kv[0], kv[1]);
            } catch (Exception ex) {
            }
        }
        return res;
    }

    /**
     * 根据参数id获取参数项
     *
     * @param paramId 参数id
     * @return ParamItem
     */
    ParamItem getParamItem(short paramId) {
        // Returns the cached instance itself; resolve and ParamItem.create set values on copies.
        return this.dictCache.containsKey(paramId) ? this.dictCache.get(paramId) : null;
    }

    /**
     * 解析参数集
     *
     * @param data 源数据
     * @return List<ParamItem>
     */
    List<ParamItem> resolve(byte[] data) {
        // Payload layout: a 2-byte count, then for each entry a 2-byte id, a 1-byte length read as
        // unsigned (0 to 255) and that many value bytes; the cursor starts just past the count.
        List<ParamItem> resList = new ArrayList<>();
        int dicIdx = 2;
        //数据项数量
        short dictCount = Common.DataUtils.getShortBig(data, 0);
        for (int i = 0; i < dictCount; i++) {
            try {
                //字典号
                short paramId = Common.DataUtils.getShortBig(data, dicIdx);
                //数据长度
                int paramLen = data[dicIdx + 2] & 0xff;
                //数据区
                byte[] value = new byte[paramLen];
                System.arraycopy(data, dicIdx + 3, value, 0, value.length);
                //游标后移
                dicIdx += 3 + paramLen;
                // An entry with id 3 and length 2 moves the cursor 5 bytes. The cursor moves
                // before the cache lookup, so an unknown id is skipped without misaligning later
                // entries.
                ParamItem item = getParamItem(paramId);
                if (item != null) {
                    item = item.copy(item.getValue());
                    try {
                        // The value is decoded by the dictionary's type, not by the entry length;
                        // an exception while decoding leaves that item out of the result.
                        switch (item.getParamValueType()) {
                            case INT8U:
                            case INT8S:
                                item.setValue(value[0] + "");
                                break;
                            case INT16U:
                            case INT16S:
                                item.setValue(Common.DataUtils.getShortBig(value, 0) + "");
                                break;
                            case INT32U:
                            case INT32S:
                                item.setValue(Common.DataUtils.getIntBig(value, 0) + "");
                                break;
                            case FLOAT:
                                item.setValue(Common.DataUtils.getFloatBig(value, 0) + "");
                                break;
                            case DOUBLE:
                                item.setValue(Common.DataUtils.getDoubleBig(value, 0) + "");
                                break;
                            case CHAR:
                                // The short from getShortBig is cast to a single char.
                                item.setValue(((char) Common.DataUtils.getShortBig(value, 0)) + "");
                                break;
                            case STRING:
                                // STRING bytes are decoded with the GB2312 charset, unlike the
                                // UTF-8 dictionary text.
                                item.setValue(new String(value, "gb2312"));
                                break;
                            case IP:
                                try {
                                    String ip = "";
                                    for (int j = 0; j < value.length; j++) {
                                        ip += (value[j] & 0xff) + ".";
                                    }
                                    if (ip.endsWith(".")) {
                                        ip = ip.substring(0, ip.length() - 1);
                                    }
                                    item.setValue(ip);
                                } catch (Exception ex) {
                                }
                                break;
                        }
                        // A type with no case above is still added, carrying the value copied from
                        // the cached item.
                        resList.add(item);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }

        return resList;
    }
}
