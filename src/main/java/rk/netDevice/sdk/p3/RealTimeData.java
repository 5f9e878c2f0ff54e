/*
 * Holds the node readings carried in a real-time frame. resolveAppData splits the application
 * payload into per-node byte blocks and wraps each in a NodeData.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class RealTimeData extends DataFrame {
    private List<NodeData> nodeDataList;

    public List<NodeData> getNodeDataList() {
        return nodeDataList;
    }

    /**
     * needAck is handed straight to DataFrame; Resolver passes true for mark code 0002 and false
     * for 0003.
     */
    protected RealTimeData(byte[] data, boolean needAck) {
        super(data, needAck);
    }

    @Override
    protected void resolveAppData(byte[] appData) {
        // Byte 0 is the node count, then each block is a 3-byte header whose third byte gives the
        // body length; count 1 with block 00 01 02 AA BB yields one 5-byte buffer. Any non-null
        // payload gets a list, so an empty payload gives an empty list, not null.
        if (appData != null) {
            nodeDataList = new ArrayList<NodeData>();
            if (appData.length < 1) return;
            int nodeDataNum = appData[0] & 0xFF;
            if (nodeDataNum <= 0) return;
            int pos = 1;
            for (int i = 0; i < nodeDataNum; i++) {
                // A header or body that runs past the payload ends parsing, keeping nodes already
                // read.
                if (pos + 3 > appData.length) break;
                int nodeDataLen = appData[pos + 2] & 0xFF;
                if (nodeDataLen + 3 > appData.length - pos) break;
                byte[] buff = new byte[nodeDataLen + 3];
                System.arraycopy(appData, pos, buff, 0, buff.length);
                try {
                    nodeDataList.add(new NodeData(buff));
                } catch (Exception e) {
                }
                // Advances even when NodeData rejected the block, so the next block stays aligned.
                pos += buff.length;
            }
        }
    }
}
