/*
 * Decodes a reply that lists parameter dictionary ids. resolveAppData fills the total count and
 * the id list from the application data bytes.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数词典ID列表
 */
public class ParamIds extends DataFrame {
    /**
     * 参数词典字典总条数
     */
    private Integer totalDictCount;

    /**
     * 获取：参数词典字典总条数
     *
     * @return
     */
    public Integer getTotalDictCount() {
        return totalDictCount;
    }

    /**
     * 参数词典ID列表
     */
    private List<Short> idList;

    /**
     * 获取：参数词典ID列表
     *
     * @return
     */
    public List<Short> getIdList() {
        return idList;
    }

    protected ParamIds(byte[] data) {
        super(data,false);
    }

    @Override
    protected void resolveAppData(byte[] appData) {
        // Null application data leaves both fields null.
        if(appData == null) return;
        totalDictCount = (int)Common.DataUtils.getShortBig(appData,0);
        idList = new ArrayList<>();
        // Bytes 0..1 hold the total count and bytes 2..3 the number of ids listed. The ids follow
        // as 2-byte values from index 4, so a count of 3 reads offsets 4, 6 and 8. A count with
        // its high bit set widens to a negative int, and the loop adds nothing.
        int itemCount = Common.DataUtils.getShortBig(appData,2);
        int indexCount = 4;
        for(int i = 0;i < itemCount;i++){
            idList.add(Common.DataUtils.getShortBig(appData,indexCount));
            indexCount += 2;
        }
    }
}
