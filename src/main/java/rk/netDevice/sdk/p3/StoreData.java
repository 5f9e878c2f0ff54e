/*
 * Holds node readings from a store-data frame, always built with needAck true; its payload uses
 * the same count-then-blocks layout as RealTimeData.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class StoreData extends DataFrame {
	private List<NodeData> nodeDataList;

	public List<NodeData> getNodeDataList() {
		return nodeDataList;
	}

	protected StoreData(byte[] data) {
		super(data, true);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		// Each block is a 3-byte header whose third byte gives the body length; parsing stops at
		// the first truncated block, and a block NodeData rejects is skipped while pos still moves
		// past it.
		if (appData != null) {
			nodeDataList = new ArrayList<NodeData>();
			if (appData.length < 1) return;
			int nodeDataNum = appData[0] & 0xFF;
			if (nodeDataNum <= 0) return;
			int pos = 1;
			for (int i = 0; i < nodeDataNum; i++) {
				if (pos + 3 > appData.length) break;
				int nodeDataLen = appData[pos + 2] & 0xFF;
				if (nodeDataLen + 3 > appData.length - pos) break;
				byte[] buff = new byte[nodeDataLen + 3];
				System.arraycopy(appData, pos, buff, 0, buff.length);
				try {
					nodeDataList.add(new NodeData(buff));
				} catch (Exception e) {
				}
				pos += buff.length;
			}
		}

	}
}
