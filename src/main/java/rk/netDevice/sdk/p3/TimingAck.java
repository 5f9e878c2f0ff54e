/*
 * Reads the execution result of a timing reply from the first payload byte, keeping its sign.
 */
package rk.netDevice.sdk.p3;

public class TimingAck extends DataFrame {
	private Integer execResult;

	public Integer getExecResult() {
		return execResult;
	}

	protected TimingAck(byte[] data) {
		super(data, false);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		if (appData != null) {
			execResult = (int)appData[0];
		}
	}
}
