/*
 * Decodes a relay-control reply into one RelayStatus per fixed 4-byte record following a one-byte
 * record count.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class TelecontrolAck extends DataFrame {
	private List<RelayStatus> relayStatusList;

	public List<RelayStatus> getRelayStatusList() {
		return relayStatusList;
	}

	protected TelecontrolAck(byte[] data) {
		super(data, false);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		if (appData != null) {
			relayStatusList = new ArrayList<RelayStatus>();
			if (appData.length < 1) return;
			int relayNum = appData[0] & 0xFF;
			if (relayNum <= 0) return;
			int pos = 1;
			// Record i starts at offset 1+4*i; with a count of 3 but only 9 payload bytes, two
			// records are read before the loop stops. A record RelayStatus rejects is skipped
			// without shifting later ones.
			for (int i = 0; i < relayNum; i++) {
				byte[] buff = new byte[4];
				if (buff.length > appData.length - pos) break;
				System.arraycopy(appData, pos, buff, 0, buff.length);
				try {
					relayStatusList.add(new RelayStatus(buff));
				} catch (Exception e) {
				}
				pos += buff.length;
			}
		}
	}
}
