/*
 * Decodes a store-data reply that carries two counters followed by a batch of node readings.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class StoreDataAck extends DataFrame {
	private Integer totalCount;
	private Integer surplusCount;
	private List<NodeData> nodeDataList;

	public Integer getTotalCount() {
		return totalCount;
	}

	public Integer getSurplusCount() {
		return surplusCount;
	}

	public List<NodeData> getNodeDataList() {
		return nodeDataList;
	}

	protected StoreDataAck(byte[] data) {
		super(data, false);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		if (appData != null) {
			// Bytes 0-3 become totalCount and bytes 4-7 surplusCount; byte 8 is the node count and
			// node blocks start at offset 9.
			totalCount = Common.DataUtils.getIntBig(appData, 0);
			surplusCount = Common.DataUtils.getIntBig(appData, 4);

			nodeDataList = new ArrayList<NodeData>();
			// With fewer than 9 bytes, or a node count of zero, the list stays empty but non-null.
			if (appData.length < 9) return;
			int nodeDataNum = appData[8] & 0xFF;
			if (nodeDataNum <= 0) return;
			int pos = 9;
			// Each block takes its length byte at pos+2 plus three, so a block with length 4 moves
			// pos from 9 to 16; a truncated block ends the loop, keeping earlier nodes.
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
