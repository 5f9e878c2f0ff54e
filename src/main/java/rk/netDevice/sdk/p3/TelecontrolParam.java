/*
 * Holds one relay command, made of relay number, option and delay time, and serialises it into
 * five bytes.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class TelecontrolParam {
	/**
	 * 继电器号
	 */
	private Short relayNo;
	/**
	 * 操作选项
	 */
	private Short opt;
	/**
	 * 延时时间
	 */
	private Short optTime;

	public Short getRelayNo() {
		return relayNo;
	}

	public void setRelayNo(Short relayNo) {
		this.relayNo = relayNo;
	}

	public Short getOpt() {
		return opt;
	}

	public void setOpt(Short opt) {
		this.opt = opt;
	}

	public Short getOptTime() {
		return optTime;
	}

	public void setOptTime(Short optTime) {
		this.optTime = optTime;
	}

	/**
	 * Values are stored as given; nothing is checked until toBytes runs.
	 */
	public TelecontrolParam(Short relayNo, Short opt, Short optTime) {
		this.relayNo = relayNo;
		this.opt = opt;
		this.optTime = optTime;
	}

	/**
	 * Emits relayNo as the two bytes from Common.DataUtils.getBytesBig, then only the low byte of
	 * opt, then optTime as two bytes; opt 0x0102 is sent as 0x02. Every field must be non-null,
	 * since each is unboxed here and null throws.
	 */
	protected List<Byte> toBytes() {
		List<Byte> list = new ArrayList<Byte>();
		byte[] bufRelayNo = Common.DataUtils.getBytesBig(relayNo.shortValue());
		list.add(bufRelayNo[0]);
		list.add(bufRelayNo[1]);
		list.add((byte)opt.shortValue());
		byte[] bufOptTime = Common.DataUtils.getBytesBig(optTime.shortValue());
		list.add(bufOptTime[0]);
		list.add(bufOptTime[1]);
		return list;
	}
}
