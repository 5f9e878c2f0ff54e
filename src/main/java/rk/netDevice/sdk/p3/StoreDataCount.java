/*
 * Reads one stored-record count from payload bytes 0-3 via Common.DataUtils.getIntBig; count stays
 * null when the payload is null.
 */
package rk.netDevice.sdk.p3;

public class StoreDataCount extends DataFrame {
	private Integer count;

	public Integer getCount() {
		return count;
	}

	protected StoreDataCount(byte[] data) {
		super(data, false);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		if (appData != null) {
			count = Common.DataUtils.getIntBig(appData, 0);
		}
	}
}
