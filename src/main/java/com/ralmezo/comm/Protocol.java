/*
 * Defines what Commbox calls on a protocol: setParameter with the flags of the exchange, then pack
 * for the request and, when answers came back, unpack on them. getProtocolType gives the number
 * sent in the PROTOCOL command.
 */
package com.ralmezo.comm;

/**
 * A bus protocol: pack turns a request into the frames sent on the bus, unpack merges the answer
 * frames held under "0". The parameter holds the flags of the current exchange (0x800 pack with
 * header, 0x1000 merge the answer).
 */
public interface Protocol {
	public short getProtocolType();

	public void setParameter(int flag);

	public int getParameter();

	public Frame pack(Binary data);

	public void unpack(ReceiveFrame recvFrame);
}
