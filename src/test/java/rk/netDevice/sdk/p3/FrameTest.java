package rk.netDevice.sdk.p3;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

public class FrameTest {

    /** An upstream frame: AA, seq, 2 bytes, length, address, mark code, data, encrypt, CRC, 16. */
    static byte[] upstream(short seq, int addr, int markCode, byte[] data) {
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

    @Test
    public void crc16IsModbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{0x4B, 0x37}, Common.DataHelper.crc16(check, 0, check.length));
    }

    @Test
    public void readersKeepTheirByteOrder() {
        byte[] b = {0x01, 0x02, 0x03, 0x04};
        assertEquals(0x0102, Common.DataUtils.getShortBig(b, 0));
        assertEquals(0x0201, Common.DataUtils.getShortLittle(b, 0));
        assertEquals(0x01020304, Common.DataUtils.getIntBig(b, 0));
        assertEquals(0x04030201, Common.DataUtils.getIntLittle(b, 0));
        assertEquals(25.5f, Common.DataUtils.getFloatBig(new byte[]{0x41, (byte) 0xCC, 0, 0}, 0), 0f);
        byte[] pi = {0x40, 0x09, 0x21, (byte) 0xFB, 0x54, 0x44, 0x2D, 0x18};
        assertEquals(Math.PI, Common.DataUtils.getDoubleBig(pi, 0), 0d);
    }

    @Test
    public void verifyRefusesDamagedAndShortFrames() {
        byte[] frame = upstream((short) 7, 12345678, 0x0003, new byte[]{1, 2, 3});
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
        byte[] relay = {1, 0x00, 0x02, 0x00, 0x01};
        DataFrame frame = Resolver.resolve(upstream((short) 513, 12345678, 0x0001, relay));
        assertTrue(frame instanceof TelecontrolAck);
        assertEquals(513, (int) frame.getSeqNum());
        assertEquals(12345678, (int) frame.getDeviceAddr());
        assertEquals("0001", frame.getMarkCode());
        RelayStatus status = ((TelecontrolAck) frame).getRelayStatusList().get(0);
        assertEquals(2, (int) status.getRelayNo());
        assertEquals(1, (int) status.getCurrStatus());
    }
}
