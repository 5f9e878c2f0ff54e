/*
 * Device stand-in, not part of the SDK: it plays one networked sensor and relay device over a real
 * TCP connection to DeviceService, so that every job can be run end to end on this machine. It
 * holds relays, readings, stored records, a clock and the parameters of stubs/params.dict, and
 * answers each command from that state.
 */
package rk.netDevice.sdk.p3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one device over TCP, with two threads. A daemon timer sends mark code 0x0002 with empty
 * data every 20 seconds. The main loop opens a socket, sends a fixed opening run of frames
 * (0x0000, 0x0002, current readings as 0x0003, stored records as 0x0004, a time request 0x0008,
 * then 0x000C), and then reads downlink frames. It reads 5 bytes first, because the big-endian
 * length at offset 3 fixes how many bytes remain. Each frame whose CRC matches goes to answer,
 * which updates relays, the clock offset or params and replies under the sender's sequence number.
 * Mark code 0x0018 ends the session, and run then connects and logs in again. nextSeq and send are
 * synchronized on the instance, so the timer and the main loop never interleave frames or share a
 * sequence number.
 */
public class DeviceStandIn implements Runnable {
    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final int HEARTBEAT_MILLIS = 20000;

    private final String host;
    private final int port;
    private final int addr;
    /** 收到的下行帧 */
    final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final Map<Short, Integer> relays = new TreeMap<>();
    private final Map<Short, byte[]> params = new TreeMap<>();
    private final List<byte[]> stored = new ArrayList<>();
    private long clockOffset;
    private short seq;
    private volatile OutputStream out;

    public DeviceStandIn(String host, int port, int addr) {
        this.host = host;
        this.port = port;
        this.addr = addr;
        relays.put((short) 1, 0);
        relays.put((short) 2, 0);
        params.put((short) 1, Common.DataUtils.getBytesBig((short) 1));
        params.put((short) 2, Common.DataUtils.getBytesBig(30.5f));
        params.put((short) 3, "一号站".getBytes(GB2312));
        params.put((short) 4, new byte[]{(byte) 192, (byte) 168, 1, 10});
        for (int hours = 3; hours > 0; hours--) {
            stored.add(record(4, 0x06, Common.DataUtils.getBytesBig(20f + hours), now() - 3600 * hours, false));
        }
    }

    /**
     * Arguments: host, port, device address; defaults 127.0.0.1 8020 12345678.
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8020;
        int addr = args.length > 2 ? Integer.parseInt(args[2]) : 12345678;
        new DeviceStandIn(host, port, addr).run();
    }

    /**
     * Connects and logs in, and again after each reboot command; returns when the service closes
     * the connection.
     */
    public void run() {
        Timer heartbeat = new Timer(true);
        heartbeat.schedule(new TimerTask() {
            public void run() {
                try {
                    send(nextSeq(), 0x0002, new byte[0]);
                } catch (IOException e) {
                    System.out.println("device: heartbeat not sent: " + e.getMessage());
                }
            }
        }, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS);
        try {
            while (session()) {
                System.out.println("device: rebooting");
            }
            System.out.println("device: connection closed by the service");
        } catch (IOException e) {
            System.out.println("device: " + e);
        } finally {
            heartbeat.cancel();
        }
    }

    /**
     * @return true when a reboot command ended the session
     */
    private boolean session() throws IOException {
        try (Socket socket = new Socket(host, port)) {
            out = socket.getOutputStream();
            send(nextSeq(), 0x0000, new byte[0]);
            send(nextSeq(), 0x0002, new byte[0]);
            send(nextSeq(), 0x0003, readings());
            send(nextSeq(), 0x0004, records(stored));
            send(nextSeq(), 0x0008, new byte[0]);
            send(nextSeq(), 0x000C, new byte[]{1, 0x00, 0x05, 0x01, 0x03, 0x02, 0x00, 0x64});
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[5];
                try {
                    in.readFully(frame);
                } catch (EOFException e) {
                    return false;
                }
                // 下行帧：AA | 序列号 2 | 长度 2 | 地址 4 | 标记符 2 | 数据 | 加密 2 | CRC 2 | 16
                frame = Arrays.copyOf(frame, 10 + (Common.DataUtils.getShortBig(frame, 3) & 0xFFFF));
                in.readFully(frame, 5, frame.length - 5);
                if (!answer(frame)) return true;
            }
        }
    }

    /**
     * @return false for a reboot command
     */
    private boolean answer(byte[] frame) throws IOException {
        short seq = Common.DataUtils.getShortBig(frame, 1);
        int markCode = Common.DataUtils.getShortBig(frame, 9);
        byte[] data = Arrays.copyOfRange(frame, 11, frame.length - 5);
        boolean crcOk = Arrays.equals(Common.DataHelper.crc16(frame, 0, frame.length - 3),
                Arrays.copyOfRange(frame, frame.length - 3, frame.length - 1));
        System.out.printf("device got  %04X seq=%d %s%s%n", markCode, seq, Common.DataUtils.getHexString(data),
                crcOk ? "" : " (bad CRC, ignored)");
        if (!crcOk) return true;
        received.add(frame);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        switch (markCode) {
            case 0x0001: //遥控：继电器号 2 | 操作 1 | 延时 2
                reply.write(data[0]);
                for (int i = 1; i + 5 <= data.length; i += 5) {
                    short relayNo = Common.DataUtils.getShortBig(data, i);
                    relays.put(relayNo, (int) data[i + 2]);
                    add(reply, Common.DataUtils.getBytesBig(relayNo));
                    reply.write(0);
                    reply.write(relays.get(relayNo));
                }
                break;
            case 0x0003:
                add(reply, readings());
                break;
            case 0x0005:
                add(reply, Common.DataUtils.getBytesBig(stored.size()));
                break;
            case 0x0006: //总条数 4 | 剩余条数 4 | 记录，一次读出全部
                add(reply, Common.DataUtils.getBytesBig(stored.size()));
                add(reply, Common.DataUtils.getBytesBig(0));
                add(reply, records(stored));
                break;
            case 0x0007:
            case 0x0008: //0007对时命令；0008为本机请求时间的应答
                clockOffset = Common.DataUtils.getIntBig(data, 0) - System.currentTimeMillis() / 1000;
                if (markCode == 0x0008) return true;
                reply.write(0);
                break;
            case 0x0009:
                add(reply, Common.DataUtils.getBytesBig((short) params.size()));
                add(reply, Common.DataUtils.getBytesBig((short) params.size()));
                for (short id : params.keySet()) add(reply, Common.DataUtils.getBytesBig(id));
                break;
            case 0x000A: {
                List<Short> ids = new ArrayList<>();
                for (int i = 2; i + 2 <= data.length; i += 2) {
                    short id = Common.DataUtils.getShortBig(data, i);
                    if (params.containsKey(id)) ids.add(id);
                }
                add(reply, Common.DataUtils.getBytesBig((short) ids.size()));
                for (short id : ids) {
                    add(reply, Common.DataUtils.getBytesBig(id));
                    reply.write(params.get(id).length);
                    add(reply, params.get(id));
                }
                break;
            }
            case 0x000B: {
                List<Short> ids = new ArrayList<>();
                for (int i = 2; i + 3 <= data.length; i += 3 + (data[i + 2] & 0xFF)) {
                    short id = Common.DataUtils.getShortBig(data, i);
                    if (params.containsKey(id)) {
                        params.put(id, Arrays.copyOfRange(data, i + 3, i + 3 + (data[i + 2] & 0xFF)));
                        ids.add(id);
                    }
                }
                add(reply, Common.DataUtils.getBytesBig((short) ids.size()));
                for (short id : ids) add(reply, Common.DataUtils.getBytesBig(id));
                break;
            }
            case 0x0018:
                return false;
            default: //服务对上行帧的应答
                return true;
        }
        send(seq, markCode, reply.toByteArray());
        return true;
    }

    /**
     * Readings of one of each data type; the float carries the time and location extension.
     */
    private byte[] readings() {
        byte[] temHum = new byte[4];
        System.arraycopy(Common.DataUtils.getBytesBig((short) 253), 0, temHum, 0, 2);
        System.arraycopy(Common.DataUtils.getBytesBig((short) 601), 0, temHum, 2, 2);
        return records(Arrays.asList(
                record(1, 0x00, new byte[]{-5}, null, false),
                record(2, 0x02, Common.DataUtils.getBytesBig((short) 1234), null, false),
                record(3, 0x04, Common.DataUtils.getBytesBig(123456), null, false),
                record(4, 0x06, Common.DataUtils.getBytesBig(25.5f), now(), true),
                record(5, 0x07, Common.DataUtils.getBytesBig(3.14159), null, false),
                record(6, 0x08, new byte[]{(byte) (int) relays.get((short) 1)}, null, false),
                record(7, 0x09, temHum, null, false),
                record(8, 0x0A, "正常".getBytes(GB2312), null, false),
                record(9, 0x0B, location(), null, false)));
    }

    private static byte[] location() {
        byte[] location = new byte[9];
        System.arraycopy(Common.DataUtils.getBytesBig(113.25f), 0, location, 0, 4);
        System.arraycopy(Common.DataUtils.getBytesBig(22.5f), 0, location, 4, 4);
        location[8] = 1;
        return location;
    }

    /**
     * 节点ID 2 | 长度 1 | 扩展标志 1 | 数据类型 1 | 数据 | 时间 4 | 位置 9, time and location each only when given
     */
    private static byte[] record(int nodeId, int type, byte[] value, Integer time, boolean located) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        add(r, Common.DataUtils.getBytesBig((short) nodeId));
        r.write(2 + value.length + (time == null ? 0 : 4) + (located ? 9 : 0));
        r.write((time == null ? 0x00 : 0x80) | (located ? 0x40 : 0x00));
        r.write(type);
        add(r, value);
        if (time != null) add(r, Common.DataUtils.getBytesBig((int) time));
        if (located) add(r, location());
        return r.toByteArray();
    }

    private static byte[] records(List<byte[]> records) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(records.size());
        for (byte[] record : records) add(r, record);
        return r.toByteArray();
    }

    private static void add(ByteArrayOutputStream r, byte[] bytes) {
        r.write(bytes, 0, bytes.length);
    }

    private int now() {
        return (int) (System.currentTimeMillis() / 1000 + clockOffset);
    }

    private synchronized short nextSeq() {
        return ++seq;
    }

    private synchronized void send(short seq, int markCode, byte[] data) throws IOException {
        System.out.printf("device sent %04X seq=%d %s%n", markCode, seq, Common.DataUtils.getHexString(data));
        out.write(frame(seq, addr, markCode, data));
        out.flush();
    }

    /**
     * 上行帧：AA | 序列号 2 | 2字节 | 长度 2 | 地址 4 | 标记符 2 | 数据 | 加密 2 | CRC 2 | 16
     */
    static byte[] frame(short seq, int addr, int markCode, byte[] data) {
        byte[] f = new byte[18 + data.length];
        f[0] = (byte) 0xAA;
        System.arraycopy(Common.DataUtils.getBytesBig(seq), 0, f, 1, 2);
        System.arraycopy(Common.DataUtils.getBytesBig((short) (6 + data.length)), 0, f, 5, 2);
        System.arraycopy(Common.DataUtils.getBytesAddress(addr), 0, f, 7, 4);
        System.arraycopy(Common.DataUtils.getBytesBig((short) markCode), 0, f, 11, 2);
        System.arraycopy(data, 0, f, 13, data.length);
        System.arraycopy(Common.DataHelper.encrypt(f, 0, f.length - 5), 0, f, f.length - 5, 2);
        System.arraycopy(Common.DataHelper.crc16(f, 0, f.length - 3), 0, f, f.length - 3, 2);
        f[f.length - 1] = 0x16;
        return f;
    }
}
