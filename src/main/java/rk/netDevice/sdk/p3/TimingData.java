/*
 * Ignores the payload and instead writes the current Unix time in whole seconds into
 * commandDataBuffer before calling generateDownstreamFrame.
 */
package rk.netDevice.sdk.p3;

public class TimingData extends DataFrame {
	protected TimingData(byte[] data) {
		super(data, true);
	}

	@Override
	protected void resolveAppData(byte[] appData) {
		int tick = (int)(System.currentTimeMillis() / 1000);
		commandDataBuffer = Common.DataUtils.getBytesBig(tick);
		generateDownstreamFrame();
	}
}
