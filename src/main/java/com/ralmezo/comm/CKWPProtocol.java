/*
 * Frames KWP2000 requests for the K-line and merges the answers. The commbox sets the flags
 * through setParameter right before each pack, so one instance serves both directions of an
 * exchange. target and source are fixed at construction and go into every header.
 */
package com.ralmezo.comm;

/**
 * K-line KWP2000 framing. With bit 0x800 of parameter, pack builds
 * [0x80|len, target, source, data..., cs] (len up to 63) or [0x80, target, source, len, data..., cs],
 * cs being the low byte of the sum of all bytes before it. With bit 0x1000, unpack strips each
 * frame's header and checksum and merges the data into one Binary under "0".
 */
public class CKWPProtocol extends CProtocol{
	public short target;
	public short source;
	public int parameter = 0;
	
	public CKWPProtocol(short target, short source) {
		this.target = target;
		this.source = source;
	}
	
	@Override
	public short getProtocolType() {
		return (short)new ChooseProtocol().chooseProtocol("KWPProtocol");
	}
	
	@Override
	public void setParameter(int flag) {
		parameter = flag;
	}
	
	@Override
	public int getParameter() {
		return parameter;
	}

	@Override
	public Frame pack(Binary data) {
		Frame sendFrame = new Frame();
		Binary bin = new Binary();
		// Without bit 0x800 the data is sent unchanged.
		if((parameter & 0x800) == 0){
			bin.add(data);
			sendFrame.add(bin);
			return sendFrame;
		}
		// Up to 63 bytes, the length fits in the low six bits of the format byte; longer data
		// moves it to a byte of its own.
		if(data.length() <= 63){
			bin.add((short)(0x80 | data.length()));
			bin.add(target);
			bin.add(source);
		}else{
			bin.add((short)0x80);
			bin.add(target);
			bin.add(source);
			bin.add((short)data.length());
		}
		bin.add(data);
		// For example, data 10 89 with target 0x01 and source 0xF1 gives the bytes 82 01 F1 10 89,
		// which sum to 525 (0x20D), so cs is 0x0D.
		int cs = 0;
		for(int i = 0; i < bin.length(); i++){
			cs += bin.charAt(i);
		}
		bin.add((short)(cs & 0xFF));
		sendFrame.add(bin);
		return sendFrame;
	}

	@Override
	public void unpack(ReceiveFrame recvFrame) {
		if((parameter & 0x1000) != 0){
			Frame rf = recvFrame.get("0");
			Binary data = new Binary();
			for(int i = 0; i < rf.count(); i++){
				Binary f = rf.get(i);
				// The length byte follows the addresses when the format byte holds no length.
				int start = (f.length() > 0 && (f.charAt(0) & 0x3F) == 0) ? 4 : 3;
				// Stops before the last byte, so the checksum is left out of the data.
				for(int j = start; j < f.length() - 1; j++){
					data.add(f.charAt(j));
				}
			}
			Frame fTemp = new Frame();
			fTemp.add(data);
			// The clear also drops any keys other than "0".
			recvFrame.clear();
			recvFrame.put("0", fTemp);
		}
	}
}
