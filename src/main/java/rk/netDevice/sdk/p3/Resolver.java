/*
 * Turns a raw frame into the DataFrame subclass matching its mark code, once
 * Common.DataHelper.verifyDataFrame accepts it.
 */
package rk.netDevice.sdk.p3;

class Resolver {
	public static DataFrame resolve(byte[] data) {
		if (Common.DataHelper.verifyDataFrame(data)) {
			String markCode = Common.DataHelper.getMarkCodeStr(data);
			// Matches on the upper-cased mark-code string, so 000a and 000A both select
			// ParamItems; 0002 and 0003 both give RealTimeData and differ only in the needAck
			// flag.
			switch (markCode.toUpperCase()) {
				case "0000":
					return new LoginData(data);
				case "0001":
					return new TelecontrolAck(data);
				case "0002":
					return new RealTimeData(data, true);
				case "0003":
					return new RealTimeData(data, false);
				case "0004":
					return new StoreData(data);
				case "0005":
					return new StoreDataCount(data);
				case "0006":
					return new StoreDataAck(data);
				case "0007":
					return new TimingAck(data);
				case "0008":
					return new TimingData(data);
				case "0009":
					return new ParamIds(data);
				case "000A":
					return new ParamItems(data);
				case "000B":
					return new AffectedParamItems(data);
				case "000C":
					return new DataTransAck(data);
			}
		}
		// A frame that fails verification or has an unlisted mark code yields null.
		return null;
	}
}
