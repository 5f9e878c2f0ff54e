/*
 * Runs one DeviceService on a free localhost port in a background thread and connects one
 * DeviceStandIn to it. Every listener callback is recorded in a shared list through a dynamic
 * proxy. Tests poll that list, or the frames the device has received, for up to about 5 s. The
 * service, the device and the list are shared and never reset, and JUnit runs the tests in no
 * fixed order, so each command uses its own sequence number from 201 to 211 and each check picks
 * its frame by seq or by mark code. After all tests the service is stopped, start must return, and
 * a second start must then refuse a busy port.
 */
package rk.netDevice.sdk.p3;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.*;

/**
 * One running service with the device stand-in connected to it, as a caller joins the SDK.
 */
public class DeviceServiceTest {
    /**
     * This is the address DeviceStandIn logs in with. ADDR + 1 never logs in, and ADDR + 2 is used
     * only by the damaged frame.
     */
    private static final int ADDR = 12345678;
    private static final DeviceService service = DeviceService.getInstance();
    /**
     * The service's threads write to it while the tests stream over it, hence copy-on-write;
     * frames stay in arrival order.
     */
    private static final List<DataFrame> heard = new CopyOnWriteArrayList<>();
    private static DeviceStandIn device;
    private static Thread server;
    private static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServiceAndDevice() throws Exception {
        // Binding port 0 and closing the socket gives a port number that was free a moment ago,
        // for the service to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service.setParamFile("stubs/params.dict");
        // The proxy covers every IDataListener method without naming them, so each callback lands
        // in heard whatever its frame type.
        service.addDataListener((IDataListener) Proxy.newProxyInstance(IDataListener.class.getClassLoader(),
                new Class<?>[]{IDataListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        // equals, hashCode and toString are answered by the handler itself;
                        // recording them would fail, because toString has no argument to cast.
                        if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
                        heard.add((DataFrame) args[0]);
                        return null;
                    }
                }));
        // start blocks until stop, as the @AfterClass check requires, so it runs on its own
        // thread.
        server = new Thread(() -> {
            try {
                service.start("localhost", port);
            } catch (InterruptedException e) {
            }
        });
        server.start();
        // Polls until a probe connection is accepted, so the device never dials before the service
        // is listening.
        within(() -> {
            try (Socket probe = new Socket("localhost", port)) {
                return probe;
            } catch (Exception e) {
                return null;
            }
        });
        device = new DeviceStandIn("localhost", port, ADDR);
        Thread deviceThread = new Thread(device);
        deviceThread.setDaemon(true);
        deviceThread.start();
        // Every test needs ADDR logged in first; a command to an address that has not logged in
        // returns false.
        heard(LoginData.class, f -> true);
    }

    @AfterClass
    public static void stopReturnsFromStart() throws Exception {
        // stop must make the blocked start return within the 5 s join.
        service.stop();
        server.join(5000);
        assertFalse("start still blocks after stop", server.isAlive());
        try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // start on a port that is already bound must throw BindException. fail throws
            // AssertionError, which is not an Exception, so it escapes the catch.
            service.start("127.0.0.1", busy.getLocalPort());
            fail("start returned on a port in use");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof BindException);
        }
    }

    private static <T> T within(Supplier<T> find) throws InterruptedException {
        // 250 rounds of 20 ms make about 5 s; a null from find means the value has not arrived
        // yet.
        for (int i = 0; i < 250; i++) {
            T found = find.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing arrived within 5 s");
    }

    private static <T extends DataFrame> T heard(Class<T> type, Predicate<T> match) throws InterruptedException {
        // The whole list is rescanned each round and the earliest match is returned, so an older
        // frame of the same type wins unless the predicate excludes it.
        return within(() -> heard.stream().filter(type::isInstance).map(type::cast).filter(match).findFirst().orElse(null));
    }

    private static <T extends DataFrame> T reply(Class<T> type, int seq) throws InterruptedException {
        return heard(type, f -> f.getSeqNum() == seq);
    }

    /** The data area of the first frame with this mark code that the device got from the service. */
    private static byte[] deviceGot(int markCode) throws InterruptedException {
        // Downlink frames have no two-byte field after seq, so the mark code sits at offset 9 and
        // the data at offset 11, two bytes earlier than in uplink frames. Every mark code used
        // here is below 0x8000, so the short compares equal to the int.
        return within(() -> device.received.stream().filter(f -> Common.DataUtils.getShortBig(f, 9) == markCode)
                .map(f -> Arrays.copyOfRange(f, 11, f.length - 5)).findFirst().orElse(null));
    }

    @Test
    public void loginIsHeardAndAcked() throws Exception {
        assertEquals(ADDR, (int) heard(LoginData.class, f -> true).getDeviceAddr());
        assertEquals(0, deviceGot(0x0000).length);
    }

    @Test
    public void heartbeatAndRealTimeUploadDecodeEveryType() throws Exception {
        // The heartbeat (0002) carries no node list; deviceGot then waits for the service's 0002
        // reply to it.
        assertNull(heard(RealTimeData.class, f -> f.getMarkCode().equals("0002")).getNodeDataList());
        deviceGot(0x0002);
        // The upload holds one record per data type for node ids 1 to 9, in that order.
        List<NodeData> nodes = heard(RealTimeData.class, f -> f.getMarkCode().equals("0003")).getNodeDataList();
        assertEquals(9, nodes.size());
        // The single byte 0xFB is read signed, as -5.
        assertEquals(-5, (int) nodes.get(0).getIntData());
        assertEquals(1234, (int) nodes.get(1).getIntData());
        assertEquals(123456, (int) nodes.get(2).getIntData());
        NodeData withExtension = nodes.get(3);
        assertEquals(DataTypes.Float, withExtension.getDataType());
        assertEquals(25.5f, withExtension.getFloatData(), 0f);
        assertEquals(System.currentTimeMillis() / 1000, withExtension.getRecordTime(), 60);
        assertEquals(113.25f, withExtension.getLng(), 0f);
        assertEquals(22.5f, withExtension.getLat(), 0f);
        assertEquals(1, withExtension.getCoordinateType());
        assertEquals(3.14159, nodes.get(4).getDoubleData(), 0d);
        assertEquals(DataTypes.Switch, nodes.get(5).getDataType());
        // The 0x09 record holds the shorts 253 and 601, which are expected back as "25.3,60.1",
        // one decimal place each.
        assertEquals("25.3,60.1", nodes.get(6).getData());
        assertEquals("正常", nodes.get(7).getStringData());
        assertEquals(DataTypes.LatLng, nodes.get(8).getDataType());
        assertEquals("113.25,22.5", nodes.get(8).getData());
    }

    @Test
    public void storedDataPushIsHeardAndAcked() throws Exception {
        // The device pushes three stored records at login, stamped 3, 2 and 1 hours ago with the
        // values 23, 22 and 21, so the first one is the oldest. They carry a time but no location,
        // hence the null longitude.
        List<NodeData> nodes = heard(StoreData.class, f -> true).getNodeDataList();
        assertEquals(3, nodes.size());
        assertEquals(23f, nodes.get(0).getFloatData(), 0f);
        assertTrue(nodes.get(0).getRecordTime() < nodes.get(2).getRecordTime());
        assertNull(nodes.get(0).getLng());
        deviceGot(0x0004);
    }

    @Test
    public void timeRequestIsAnsweredWithTheTime() throws Exception {
        // The device's time request (0008) is answered with a 4-byte big-endian count of seconds.
        byte[] time = deviceGot(0x0008);
        assertEquals(System.currentTimeMillis() / 1000, Common.DataUtils.getIntBig(time, 0), 60);
    }

    @Test
    public void transparentDataConfirmationIsHeard() throws Exception {
        // The device sends 01 | 0005 | 01 03 02 00 64: channel 1, then five bytes that come back
        // as {1, 3, 2, 0, 100}.
        DataTransAck ack = heard(DataTransAck.class, f -> true);
        assertEquals(1, (int) ack.getChannelNo());
        assertArrayEquals(new byte[]{1, 3, 2, 0, 100}, ack.getTransData());
    }

    @Test
    public void telecontrolSetsTheRelays() throws Exception {
        assertTrue(service.telecontrol(ADDR, (short) 201, Arrays.asList(
                new TelecontrolParam((short) 1, (short) 1, (short) 0),
                new TelecontrolParam((short) 2, (short) 0, (short) 5))));
        // The ack lists the relays in the order they were sent, each with its state after the
        // command.
        List<RelayStatus> relays = reply(TelecontrolAck.class, 201).getRelayStatusList();
        assertEquals(2, relays.size());
        assertEquals(1, (int) relays.get(0).getRelayNo());
        assertEquals(1, (int) relays.get(0).getCurrStatus());
        assertEquals(2, (int) relays.get(1).getRelayNo());
        assertEquals(0, (int) relays.get(1).getCurrStatus());
    }

    @Test
    public void callRealTimeDataIsAnswered() throws Exception {
        assertTrue(service.callRealTimeData(ADDR, (short) 202));
        assertEquals(9, reply(RealTimeData.class, 202).getNodeDataList().size());
    }

    @Test
    public void timingIsAcked() throws Exception {
        assertTrue(service.timing(ADDR, (short) 203));
        assertEquals(0, (int) reply(TimingAck.class, 203).getExecResult());
    }

    @Test
    public void storedDataIsCountedAndRead() throws Exception {
        assertTrue(service.readStoreDataCount(ADDR, (short) 204));
        assertEquals(3, (int) reply(StoreDataCount.class, 204).getCount());
        assertTrue(service.readStoreData(ADDR, (short) 205));
        StoreDataAck ack = reply(StoreDataAck.class, 205);
        assertEquals(3, (int) ack.getTotalCount());
        // All three records come in one reply, so none remain; index 2 is the newest record, with
        // the value 21.
        assertEquals(0, (int) ack.getSurplusCount());
        assertEquals(3, ack.getNodeDataList().size());
        assertEquals(21f, ack.getNodeDataList().get(2).getFloatData(), 0f);
    }

    @Test
    public void parametersAreListedReadAndWritten() throws Exception {
        assertTrue(service.readParamItemsIds(ADDR, (short) 206));
        ParamIds ids = reply(ParamIds.class, 206);
        assertEquals(4, (int) ids.getTotalDictCount());
        assertEquals(Arrays.asList((short) 1, (short) 2, (short) 3, (short) 4), ids.getIdList());

        assertTrue(service.readParamItems(ADDR, (short) 207, ids.getIdList()));
        List<ParamItem> items = reply(ParamItems.class, 207).getParamItemList();
        assertEquals(4, items.size());
        assertEquals("开关", items.get(0).getParamName());
        // Item 1 holds 1, which its value description maps to "on".
        assertEquals("on", items.get(0).getValueDescription().get(items.get(0).getValue()));
        assertEquals("温度上限", items.get(1).getParamName());
        assertEquals("30.5", items.get(1).getValue());
        assertEquals("站点名称", items.get(2).getParamName());
        assertEquals("一号站", items.get(2).getValue());
        assertEquals(ParamValueTypes.IP, items.get(3).getParamValueType());
        // Item 2 is a float shown as "30.5", item 3 is GB2312 text, and item 4 is four bytes shown
        // as a dotted IP.
        assertEquals("192.168.1.10", items.get(3).getValue());

        assertTrue(service.writeParamItems(ADDR, (short) 208, Arrays.asList(
                ParamItem.create((short) 1, "0"), ParamItem.create((short) 3, "二号站"))));
        assertEquals(Arrays.asList((short) 1, (short) 3), reply(AffectedParamItems.class, 208).getParamIdList());
        assertTrue(service.readParamItems(ADDR, (short) 209, Arrays.asList((short) 1, (short) 3)));
        items = reply(ParamItems.class, 209).getParamItemList();
        assertEquals("0", items.get(0).getValue());
        assertEquals("二号站", items.get(1).getValue());
        // The frame heard for seq 207 still holds the old value; a later write does not alter
        // frames already delivered.
        assertEquals("一号站", reply(ParamItems.class, 207).getParamItemList().get(2).getValue());
    }

    @Test
    public void aLongValueDoesNotLoseTheItemsAfterIt() {
        // A hand-built parameter data area, 210 bytes in all: count 00 02 | id 00 03, length 200,
        // 200 × 'a' | id 00 01, length 2, value 00 01.
        byte[] data = new byte[2 + 3 + 200 + 3 + 2];
        data[1] = 2;
        data[3] = 3;
        // 200 is 0xC8, which is negative as a signed byte, so the length must be read unsigned for
        // the second item to be found at offset 205.
        data[4] = (byte) 200;
        Arrays.fill(data, 5, 205, (byte) 'a');
        data[206] = 1;
        data[207] = 2;
        data[209] = 1;
        List<ParamItem> items = DeviceParamManager.getInstance().resolve(data);
        assertEquals(2, items.size());
        assertEquals(200, items.get(0).getValue().length());
        assertEquals("1", items.get(1).getValue());
    }

    @Test
    public void rebootLogsInAgain() throws Exception {
        // Counts the logins so far; the reboot must lead to one more, because DeviceStandIn
        // reconnects and logs in again after a reboot command.
        long logins = heard.stream().filter(f -> f instanceof LoginData).count();
        assertTrue(service.reboot(ADDR, (short) 210));
        within(() -> heard.stream().filter(f -> f instanceof LoginData).count() > logins ? true : null);
    }

    @Test
    public void commandToAnUnknownAddressIsRefused() {
        assertFalse(service.callRealTimeData(ADDR + 1, (short) 211));
    }

    @Test
    public void damagedFrameClosesItsConnection() throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            byte[] frame = DeviceStandIn.frame((short) 1, ADDR + 2, 0x0000, new byte[]{1});
            // Offset 13 is the first data byte, and flipping it leaves the CRC wrong. The service
            // is expected to close this connection, so read must give -1 before the 5 s timeout.
            frame[13] ^= 0x01;
            socket.getOutputStream().write(frame);
            InputStream in = socket.getInputStream();
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void serviceStartedOnLoopbackIsNotReachedFromOtherAddresses() throws Exception {
        // Takes the first non-loopback IPv4 address of this machine and skips the test if there is
        // none; connecting there must fail with ConnectException.
        InetAddress other = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(i -> Collections.list(i.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        Assume.assumeNotNull(other);
        try (Socket socket = new Socket(other, port)) {
            fail("reached the service at " + other);
        } catch (ConnectException e) {
        }
    }

    @Test
    public void createRefusesUnknownIdsBadFormatsAndUndescribedValues() throws Exception {
        assertRefused((short) 99, "1", "参数编号不存在");
        assertRefused((short) 2, "warm", "数据输入格式错误");
        assertRefused((short) 2, "90", "温度上限 取值范围在-40和80之间");
        // "01" is refused even though it reads as 1; the message then gives the allowed range.
        assertRefused((short) 1, "01", "取值范围在 ");
    }

    private static void assertRefused(short id, String value, String message) {
        try {
            ParamItem.create(id, value);
            fail("created " + id + " = " + value);
        } catch (Exception e) {
            // Only the start of each message is compared; fail's AssertionError is not an
            // Exception, so it escapes the catch.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void missingDictionaryOrOneWithAWrongHashIsRefused() throws Exception {
        // The file ends with a 32-byte SHA-256 of everything before it, and the edited id no
        // longer matches that hash.
        byte[] dict = Files.readAllBytes(new File("stubs/params.dict").toPath());
        dict[8] = 0x77; // the first entry's id becomes 0x7777, little-endian
        dict[9] = 0x77;
        File file = tmp.newFile();
        try {
            Files.write(file.toPath(), dict);
            // Both the bad hash and the missing file must throw IllegalArgumentException.
            // Afterwards 0x7777 is still unknown, so a refused load leaves the previous dictionary
            // in force.
            assertLoadRefused(file.getPath());
            assertLoadRefused(new File(tmp.getRoot(), "missing.dict").getPath());
            assertRefused((short) 0x7777, "1", "参数编号不存在");

            // Rehashing the edited bytes lets the same content load, and the new id 0x7777 becomes
            // usable.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(dict, dict.length - 32));
            System.arraycopy(hash, 0, dict, dict.length - 32, 32);
            Files.write(file.toPath(), dict);
            service.setParamFile(file.getPath());
            assertEquals("1", ParamItem.create((short) 0x7777, "1").getValue());
        } finally {
            // the other tests share the service and its dictionary
            service.setParamFile("stubs/params.dict");
        }
    }

    private static void assertLoadRefused(String fileName) {
        try {
            service.setParamFile(fileName);
            fail("loaded " + fileName);
        } catch (IllegalArgumentException e) {
        }
    }
}
