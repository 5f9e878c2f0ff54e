/*
 * Builds the request frames sent down to a device, with one nested class per command. Each
 * constructor sets a two-byte marker, optionally fills commandDataBuffer, and then calls
 * generateDownstreamFrame from DataFrame, so the encoded bytes exist as soon as the constructor
 * returns. The marker and data must be assigned before that call because it reads both to lay out
 * and checksum the frame.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令帧
 */
class Command {

    /**
     * Remote control command; its data area is a one-byte parameter count followed by the byte
     * form of each parameter.
     */
    static class Telecontrol extends DataFrame {

        protected Telecontrol(int deviceAddr, short seqNum, List<TelecontrolParam> paramList) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x01};//标记符
            List<Byte> cmd = new ArrayList<>();
            // The count is cast to a byte, so sizes above 255 wrap; two parameters give a leading
            // 2 and then both encodings back to back.
            cmd.add((byte) paramList.size());
            for (TelecontrolParam p : paramList) {
                cmd.addAll(p.toBytes());
            }
            this.commandDataBuffer = Common.Utils.convertToArray(cmd);
            generateDownstreamFrame();
        }
    }

    /**
     * Commands with no data area, like this one, produce a frame whose length field is the base
     * value 6.
     */
    static class CallRealTimeData extends DataFrame {

        protected CallRealTimeData(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x03};//标记符
            generateDownstreamFrame();
        }
    }

    static class ReadStoreDataCount extends DataFrame {

        protected ReadStoreDataCount(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x05};//标记符
            generateDownstreamFrame();
        }
    }

    static class ReadStoreData extends DataFrame {

        protected ReadStoreData(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x06};//标记符
            generateDownstreamFrame();
        }

    }

    static class Timing extends DataFrame {
        protected Timing(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x07};//标记符
            // Whole seconds since the Unix epoch, truncated to int, are encoded by getBytesBig as
            // the data area.
            int tick = (int) (System.currentTimeMillis() / 1000);
            this.commandDataBuffer = Common.DataUtils.getBytesBig(tick);//当前时间
            generateDownstreamFrame();
        }
    }

    static class ReadParamItemsIds extends DataFrame {
        protected ReadParamItemsIds(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x09};//标记符
            generateDownstreamFrame();
        }
    }

    static class ReadParamItems extends DataFrame {
        protected ReadParamItems(int deviceAddr, short seqNum, List<Short> dictIds) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x0A};//标记符
            // A null or empty id list leaves commandDataBuffer null, so the frame goes out with no
            // data area rather than a zero count.
            if (dictIds != null && dictIds.size() > 0) {
                List<Byte> cmdList = new ArrayList<>();
                // A two-byte count comes first, then two bytes per id; ids 5 and 7 give the count
                // 2, then 5, then 7, six bytes in all.
                byte[] len = Common.DataUtils.getBytesBig((short) dictIds.size());
                cmdList.add(len[0]);
                cmdList.add(len[1]);
                for (Short id : dictIds) {
                    byte[] idArray = Common.DataUtils.getBytesBig(id.shortValue());
                    cmdList.add(idArray[0]);
                    cmdList.add(idArray[1]);
                }
                this.commandDataBuffer = Common.Utils.convertToArray(cmdList);
            }
            generateDownstreamFrame();
        }
    }

    static class WriteParamItems extends DataFrame {
        protected WriteParamItems(int deviceAddr, short seqNum, List<ParamItem> dictItems) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x0B};//标记符
            // Same layout as ReadParamItems, except that each entry is the item's full toBytes
            // encoding instead of only its id; a null or empty list sends no data area.
            if (dictItems != null && dictItems.size() > 0) {
                List<Byte> cmdList = new ArrayList<>();
                byte[] len = Common.DataUtils.getBytesBig((short) dictItems.size());
                cmdList.add(len[0]);
                cmdList.add(len[1]);
                for (ParamItem item : dictItems) {
                    cmdList.addAll(item.toBytes());
                }
                this.commandDataBuffer = Common.Utils.convertToArray(cmdList);
            }
            generateDownstreamFrame();
        }
    }

    static class Reboot extends DataFrame {
        protected Reboot(int deviceAddr, short seqNum) {
            super(deviceAddr, seqNum);
            this.markCodeBuffer = new byte[]{0x00, 0x18};//标记符
            generateDownstreamFrame();
        }
    }
}
