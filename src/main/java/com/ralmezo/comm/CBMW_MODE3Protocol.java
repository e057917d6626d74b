/*
 * Meets the CProtocol contract with no behavior: type and parameter read as 0, setParameter and
 * unpack do nothing, and pack returns null.
 */
package com.ralmezo.comm;

public class CBMW_MODE3Protocol extends CProtocol{
	
	@Override
	public short getProtocolType() {
		return 0;
	}

	@Override
	public void setParameter(int flag) {

	}

	@Override
	public int getParameter() {
		return 0;
	}
	
	@Override
	public Frame pack(Binary data) {
		return null;
	}

	@Override
	public void unpack(ReceiveFrame cf) {

	}
}
