/*
 * Sends data unchanged as a one-Binary Frame. When parameter bit 0x1000 is set, it joins every
 * Binary of receive frame 0 into one after stripping the framing bytes. It reports protocol type
 * 5.
 */
package com.ralmezo.comm;

public class CBoschProtocol extends CProtocol{
	public static final int MAX_DATA_SIZE = 1024;
	int parameter;
	Frame frame_new = new Frame();
	Frame frame = new Frame();
	
	@Override
	public short getProtocolType() {
		return 5;
	}
	
	@Override
	public void setParameter(int param) {
		parameter = param;
	}
	
	@Override
	public int getParameter() {
		return parameter;
	}

	@Override
	public Frame pack(Binary data) {
        Frame sendFrame = new Frame();
        sendFrame.add(data);
        return sendFrame;
	}

	@Override
	public void unpack(ReceiveFrame recvFrame) {
		// 去掉每帧的前3个字节和最后1个字节，合并为一帧
		if((parameter & 0x1000) != 0)
		{
			Frame rf = recvFrame.get(0);
			Binary rfBuff = new Binary();
			for (int i = 0; i < rf.count(); i++) {
				// Binaries of 4 bytes or fewer add nothing; a 7-byte one adds bytes 3 to 5.
				for (int j = 3; j < rf.get(i).length()-1; j++) {
					rfBuff.add(rf.get(i).charAt(j));
				}
			}
			rf.clear();
			rf.add(rfBuff);
			recvFrame.clear();
			recvFrame.put("0", rf);
		}
	}

}
