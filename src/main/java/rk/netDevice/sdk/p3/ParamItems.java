/*
 * Decodes a reply that carries parameter dictionary items. DeviceParamManager.resolve turns the
 * application data into the item list. The list stays null when the frame has no application data.
 */
package rk.netDevice.sdk.p3;

import java.util.List;

/**
 * 设备返回的 具体参数词典数据
 */
public class ParamItems extends DataFrame {
    private List<ParamItem> paramItemList;

    /**
     * 获取：设备参数合集
     * @return
     */
    public List<ParamItem> getParamItemList(){
        return paramItemList;
    }

    protected ParamItems(byte[] data){
        super(data,false);
    }

    @Override
    protected void resolveAppData(byte[] appData) {
        if(appData == null) return;
        paramItemList = DeviceParamManager.getInstance().resolve(appData);
    }
}
