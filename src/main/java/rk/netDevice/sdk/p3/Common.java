/*
 * Byte helpers for the device protocol, all static and stateless. DataHelper checks an uplink
 * frame and cuts its fields out at fixed offsets; DataUtils turns numbers into and out of big- or
 * little-endian bytes and hex text; Utils boxes and unboxes byte lists. A frame is built by
 * writing the data, then the two-byte sum from encrypt, then crc16 over everything before the CRC,
 * and verifyDataFrame recomputes that same CRC. The field getters assume a frame that has already
 * passed that check.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 公共工具
 */
class Common {

    /**
     * 数据帧工具。上行帧：AA | 序列号 2 | 2字节 | 长度 2 | 地址 4 | 标记符 2 | 数据 | 加密 2 | CRC 2 | 16，
     * 长度 = 6 + 数据长度。
     */
    static class DataHelper {
        /**
         * 校验帧头、帧尾、长度和CRC，短帧或损坏的帧返回false
         */
        static boolean verifyDataFrame(byte[] data) {
            // 18 bytes is the size of a frame with an empty data area.
            if (data == null || data.length < 18) return false;
            if (data[0] != (byte) 0xAA || data[data.length - 1] != 0x16) return false;
            // The length field at offsets 5-6 counts 6 more than the data, so the total is 12 plus
            // the field: 3 data bytes give a field of 9 and a 21-byte frame. The mask keeps fields
            // above 0x7FFF positive.
            if (data.length != 12 + (DataUtils.getShortBig(data, 5) & 0xFFFF)) return false;
            // The CRC covers everything up to and including the two sum bytes; only the CRC itself
            // and the 0x16 tail are left out.
            byte[] crc = crc16(data, 0, data.length - 3);
            return crc[0] == data[data.length - 3] && crc[1] == data[data.length - 2];
        }

        static String getMarkCodeStr(byte[] data) {
            return DataUtils.getHexString(getMarkCode(data));
        }

        static byte[] getSeq(byte[] data) {
            return Arrays.copyOfRange(data, 1, 3);
        }

        static byte[] getDevAddr(byte[] data) {
            return Arrays.copyOfRange(data, 7, 11);
        }

        static byte[] getMarkCode(byte[] data) {
            return Arrays.copyOfRange(data, 11, 13);
        }

        /**
         * @return 数据区，为空时返回null
         */
        static byte[] getAppData(byte[] data) {
            // The data runs from offset 13 to just before the sum bytes, so a frame of exactly 18
            // bytes has none.
            return data.length > 18 ? Arrays.copyOfRange(data, 13, data.length - 5) : null;
        }

        /**
         * 加密字节：各字节的16位累加和
         */
        static byte[] encrypt(byte[] data, int offset, int len) {
            int sum = 0;
            for (int i = offset; i < offset + len; i++) {
                // Bytes are added unsigned, and the short cast keeps the low 16 bits, so a sum of
                // 0x10203 is written as 02 03.
                sum += data[i] & 0xFF;
            }
            return DataUtils.getBytesBig((short) sum);
        }

        /**
         * CRC-16/MODBUS，高字节在前
         */
        static byte[] crc16(byte[] data, int offset, int len) {
            int crc = 0xFFFF;
            for (int i = offset; i < offset + len; i++) {
                crc ^= data[i] & 0xFF;
                for (int b = 0; b < 8; b++) {
                    // The reflected polynomial 0xA001 is applied from a start value of 0xFFFF with
                    // no final XOR; FrameTest checks that "123456789" gives 4B 37.
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
                }
            }
            return DataUtils.getBytesBig((short) crc);
        }
    }

    /**
     * 数值与字节序转换
     */
    static class DataUtils {
        static short getShortBig(byte[] data, int offset) {
            return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
        }

        static int getIntBig(byte[] data, int offset) {
            // Each half is masked before combining, so a negative low half cannot set the upper 16
            // bits.
            return ((getShortBig(data, offset) & 0xFFFF) << 16) | (getShortBig(data, offset + 2) & 0xFFFF);
        }

        static float getFloatBig(byte[] data, int offset) {
            return Float.intBitsToFloat(getIntBig(data, offset));
        }

        static double getDoubleBig(byte[] data, int offset) {
            // The 0xFFFFFFFFL mask stops the sign of the low int from spreading into the high 32
            // bits.
            return Double.longBitsToDouble(((long) getIntBig(data, offset) << 32) | (getIntBig(data, offset + 4) & 0xFFFFFFFFL));
        }

        static short getShortLittle(byte[] data, int offset) {
            return (short) (((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
        }

        static int getIntLittle(byte[] data, int offset) {
            // The whole four bytes are reversed: 01 02 03 04 reads as 0x04030201.
            return ((getShortLittle(data, offset + 2) & 0xFFFF) << 16) | (getShortLittle(data, offset) & 0xFFFF);
        }

        static byte[] getBytesBig(short value) {
            return new byte[]{(byte) (value >> 8), (byte) value};
        }

        static byte[] getBytesBig(int value) {
            return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        }

        static byte[] getBytesBig(float value) {
            return getBytesBig(Float.floatToIntBits(value));
        }

        static byte[] getBytesBig(double value) {
            long bits = Double.doubleToLongBits(value);
            byte[] res = new byte[8];
            System.arraycopy(getBytesBig((int) (bits >> 32)), 0, res, 0, 4);
            System.arraycopy(getBytesBig((int) bits), 0, res, 4, 4);
            return res;
        }

        /**
         * 设备地址：4字节，高字节在前
         */
        static byte[] getBytesAddress(int addr) {
            return getBytesBig(addr);
        }

        static int getIntAddress(byte[] data) {
            return getIntBig(data, 0);
        }

        static String getHexString(byte[] data) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                // Each byte becomes two upper-case digits, so mark code 00 03 becomes "0003", the
                // form that getMarkCode values are compared with in the tests.
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        }

        /**
         * @param position 位置，8为最高位，1为最低位
         */
        static boolean getBit(byte value, int position) {
            // Shifting the sign-extended byte does no harm because only bit 0 is kept: 0x80 at
            // position 8 gives true.
            return ((value >> (position - 1)) & 1) == 1;
        }
    }

    static class Utils {
        static byte[] convertToArray(List<Byte> list) {
            byte[] res = new byte[list.size()];
            for (int i = 0; i < res.length; i++) {
                // A null element throws when it is unboxed.
                res[i] = list.get(i);
            }
            return res;
        }

        static List<Byte> convertToList(byte[] data) {
            List<Byte> res = new ArrayList<>();
            for (byte b : data) {
                res.add(b);
            }
            return res;
        }

        static byte getByte(char c) {
            return (byte) c;
        }
    }
}
