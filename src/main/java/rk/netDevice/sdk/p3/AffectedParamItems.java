package rk.netDevice.sdk.p3;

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
    }
}
