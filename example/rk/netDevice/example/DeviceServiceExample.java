/*
 * A console program that starts the DeviceService singleton with a parameter dictionary and
 * registers itself as the listener. Each callback then prints the frame it is handed, with the
 * device address and the sequence number. On every login it sends that device one telecontrol,
 * real-time call, timing, stored-count, stored-read, parameter-id, parameter-read and
 * parameter-write command, numbered 101 to 108, so each printed reply can be paired with its
 * command by seq. DeviceServiceTest runs start on its own thread and expects it to block until
 * stop, so the dictionary and the listener are set up before it.
 */
package rk.netDevice.example;

import rk.netDevice.sdk.p3.AffectedParamItems;
import rk.netDevice.sdk.p3.DataFrame;
import rk.netDevice.sdk.p3.DataTransAck;
import rk.netDevice.sdk.p3.DeviceService;
import rk.netDevice.sdk.p3.IDataListener;
import rk.netDevice.sdk.p3.LoginData;
import rk.netDevice.sdk.p3.ParamIds;
import rk.netDevice.sdk.p3.ParamItem;
import rk.netDevice.sdk.p3.ParamItems;
import rk.netDevice.sdk.p3.RealTimeData;
import rk.netDevice.sdk.p3.RelayStatus;
import rk.netDevice.sdk.p3.StoreData;
import rk.netDevice.sdk.p3.StoreDataAck;
import rk.netDevice.sdk.p3.StoreDataCount;
import rk.netDevice.sdk.p3.TelecontrolAck;
import rk.netDevice.sdk.p3.TelecontrolParam;
import rk.netDevice.sdk.p3.TimingAck;

import java.util.Arrays;

/**
 * 示例：启动设备服务并打印每个回调的内容；设备登录后向它发送每个命令一次（重启除外）。
 * 参数：端口（默认8020）、参数词典文件（默认 stubs/params.dict）
 */
public class DeviceServiceExample implements IDataListener {

    public static void main(String[] args) throws InterruptedException {
        // A non-numeric first argument throws NumberFormatException before anything starts; a
        // relative dictionary path is resolved against the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8020;
        String paramFile = args.length > 1 ? args[1] : "stubs/params.dict";
        DeviceService service = DeviceService.getInstance();
        // DeviceServiceTest expects IllegalArgumentException here for a missing file or for one
        // whose trailing hash does not match, and that would end main before the service starts.
        service.setParamFile(paramFile);
        service.addDataListener(new DeviceServiceExample());
        System.out.println("service listening on port " + port);
        service.start("", port);
    }

    private static void print(String what, DataFrame data, Object content) {
        System.out.println("service got " + what + " from " + data.getDeviceAddr() + " seq=" + data.getSeqNum() + ": " + content);
    }

    @Override
    public void receiveLoginData(LoginData data) {
        print("login", data, "sending each command once");
        DeviceService service = DeviceService.getInstance();
        int addr = data.getDeviceAddr();
        // The second TelecontrolParam value is the state the relay is set to: the matching call in
        // DeviceServiceTest reads back state 1 for relay 1 and state 0 for relay 2.
        service.telecontrol(addr, (short) 101, Arrays.asList(
                new TelecontrolParam((short) 1, (short) 1, (short) 0),
                new TelecontrolParam((short) 2, (short) 0, (short) 0)));
        // The boolean results are ignored here; DeviceServiceTest gets false for an address that
        // has not logged in.
        service.callRealTimeData(addr, (short) 102);
        service.timing(addr, (short) 103);
        service.readStoreDataCount(addr, (short) 104);
        service.readStoreData(addr, (short) 105);
        service.readParamItemsIds(addr, (short) 106);
        service.readParamItems(addr, (short) 107, Arrays.asList((short) 1, (short) 2, (short) 3, (short) 4));
        // ParamItem.create checks each value against the dictionary and throws for an unknown id,
        // a malformed number, a value outside the range or a value with no description, so after a
        // refusal the write command is never sent.
        try {
            service.writeParamItems(addr, (short) 108, Arrays.asList(
                    ParamItem.create((short) 1, "0"), ParamItem.create((short) 2, "35.5")));
        } catch (Exception e) {
            System.out.println("ParamItem.create refused: " + e.getMessage());
        }
    }

    @Override
    public void receiveTelecontrolAck(TelecontrolAck data) {
        StringBuilder sb = new StringBuilder();
        for (RelayStatus status : data.getRelayStatusList()) {
            sb.append("relay ").append(status.getRelayNo()).append(" result ").append(status.getExecResult())
                    .append(" state ").append(status.getCurrStatus()).append("; ");
        }
        print("telecontrol ack", data, sb);
    }

    @Override
    public void receiveRealTimeData(RealTimeData data) {
        // A frame without nodes is how a heartbeat (mark code 0002) arrives; without this check
        // the null would print as "null".
        print("real-time data", data, data.getNodeDataList() == null ? "no nodes (heartbeat)" : data.getNodeDataList());
    }

    @Override
    public void receiveStoreData(StoreData data) {
        print("stored data", data, data.getNodeDataList());
    }

    @Override
    public void receiveStoreDataCount(StoreDataCount data) {
        print("stored data count", data, data.getCount());
    }

    @Override
    public void receiveStoreDataAck(StoreDataAck data) {
        print("stored data read", data, "total " + data.getTotalCount() + ", remaining " + data.getSurplusCount() + ", " + data.getNodeDataList());
    }

    @Override
    public void receiveTimingAck(TimingAck data) {
        print("timing ack", data, "result " + data.getExecResult());
    }

    @Override
    public void receiveParamIds(ParamIds data) {
        print("parameter ids", data, "total " + data.getTotalDictCount() + ", ids " + data.getIdList());
    }

    @Override
    public void receiveParamItems(ParamItems data) {
        StringBuilder sb = new StringBuilder();
        for (ParamItem item : data.getParamItemList()) {
            sb.append(item.getParamId()).append(" ").append(item.getParamName()).append(" (").append(item.getParamValueType())
                    .append(") = ").append(item.getValue()).append("; ");
        }
        print("parameters", data, sb);
    }

    @Override
    public void receiveAffectedParamItems(AffectedParamItems data) {
        print("parameters changed", data, data.getParamIdList());
    }

    @Override
    public void receiveDataTransAck(DataTransAck data) {
        // Arrays.toString prints signed bytes, so 0x64 shows as 100 and a byte above 0x7F shows as
        // negative, e.g. 0xC8 as -56.
        print("transparent data", data, "channel " + data.getChannelNo() + ", " + Arrays.toString(data.getTransData()));
    }
}
