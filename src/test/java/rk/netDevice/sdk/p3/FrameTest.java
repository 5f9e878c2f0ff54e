/*
 * Tests Common's CRC, its byte readers and its frame check, and the frame class that Resolver
 * picks, using frames built by DeviceStandIn.frame without any network.
 */
package rk.netDevice.sdk.p3;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

public class FrameTest {

    @Test
    public void crc16IsModbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // "123456789" is the usual CRC check input; the result is written high byte first.
        assertArrayEquals(new byte[]{0x4B, 0x37}, Common.DataHelper.crc16(check, 0, check.length));
    }

    @Test
    public void readersKeepTheirByteOrder() {
        byte[] b = {0x01, 0x02, 0x03, 0x04};
        assertEquals(0x0102, Common.DataUtils.getShortBig(b, 0));
        assertEquals(0x0201, Common.DataUtils.getShortLittle(b, 0));
        assertEquals(0x01020304, Common.DataUtils.getIntBig(b, 0));
        assertEquals(0x04030201, Common.DataUtils.getIntLittle(b, 0));
        // 0x41CC0000 is the IEEE 754 single for 25.5, and the eight bytes below are Math.PI as a
        // double.
        assertEquals(25.5f, Common.DataUtils.getFloatBig(new byte[]{0x41, (byte) 0xCC, 0, 0}, 0), 0f);
        byte[] pi = {0x40, 0x09, 0x21, (byte) 0xFB, 0x54, 0x44, 0x2D, 0x18};
        assertEquals(Math.PI, Common.DataUtils.getDoubleBig(pi, 0), 0d);
    }

    @Test
    public void verifyRefusesDamagedAndShortFrames() {
        // Three data bytes make a 21-byte frame. Flipping the second data byte breaks only the
        // CRC, dropping the last byte breaks the tail and the length, and 5 bytes are under the
        // 18-byte minimum.
        byte[] frame = DeviceStandIn.frame((short) 7, 12345678, 0x0003, new byte[]{1, 2, 3});
        assertTrue(Common.DataHelper.verifyDataFrame(frame));
        byte[] flipped = frame.clone();
        flipped[14] ^= 0x01;
        assertFalse(Common.DataHelper.verifyDataFrame(flipped));
        assertFalse(Common.DataHelper.verifyDataFrame(Arrays.copyOf(frame, frame.length - 1)));
        assertFalse(Common.DataHelper.verifyDataFrame(Arrays.copyOf(frame, 5)));
        assertNull(Resolver.resolve(flipped));
    }

    @Test
    public void resolveBuildsTheFrameOfItsMarkCode() {
        // The relay data is a first byte, relay 0002, result 00 and state 01; seq 513 is 0x0201,
        // so both seq bytes are checked.
        byte[] relay = {1, 0x00, 0x02, 0x00, 0x01};
        DataFrame frame = Resolver.resolve(DeviceStandIn.frame((short) 513, 12345678, 0x0001, relay));
        assertTrue(frame instanceof TelecontrolAck);
        assertEquals(513, (int) frame.getSeqNum());
        assertEquals(12345678, (int) frame.getDeviceAddr());
        assertEquals("0001", frame.getMarkCode());
        RelayStatus status = ((TelecontrolAck) frame).getRelayStatusList().get(0);
        assertEquals(2, (int) status.getRelayNo());
        assertEquals(1, (int) status.getCurrStatus());
    }
}
