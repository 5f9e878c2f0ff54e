package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class AffectedParamItems extends DataFrame {

    /**
     * 参数id列表
     */
    private List<Short> paramIdList;

    public List<Short> getParamIdList() {
        return paramIdList;
    }

    /**
     * @param data 上行数据
     */
    protected AffectedParamItems(byte[] data) {
        // Passes false, so this upstream frame never builds an acknowledgement frame.
        super(data, false);

    }

    @Override
    protected void resolveAppData(byte[] appData) {
        // Layout: a 2-byte count, then one 2-byte id per parameter. Null appData leaves the list null.
        if (appData == null) return;
        paramIdList = new ArrayList<>();
        int count = Common.DataUtils.getShortBig(appData, 0);
        for (int i = 0; i < count; i++) {
            paramIdList.add(Common.DataUtils.getShortBig(appData, 2 + i * 2));
        }
    }
}
