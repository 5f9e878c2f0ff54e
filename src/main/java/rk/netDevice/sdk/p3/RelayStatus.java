/*
 * Decodes one 4-byte relay status record: relay number from bytes 0-1, then the execution result
 * and current status as single bytes.
 */
package rk.netDevice.sdk.p3;

public class RelayStatus {
	private Short relayNo;
	private Integer execResult;
	/**
	 * 当前状态
	 */
	public Integer currStatus;

	public Short getRelayNo() {
		return relayNo;
	}

	public Integer getExecResult() {
		return execResult;
	}

	public Integer getCurrStatus() {
		return currStatus;
	}

	protected RelayStatus(byte[] data) {
		relayNo = Common.DataUtils.getShortBig(data, 0);
		// The cast keeps the byte's sign, so 0xFF reads as -1.
		execResult = (int)data[2];
		currStatus = (int)data[3];
	}
}
