/*
 * Maps a protocol name to the type number sent in the adapter's PROTOCOL command; names match
 * exactly, case included, and null gives 0.
 */
package com.ralmezo.comm;

/**
 * Protocol type numbers by protocol name; 0 for a name it does not know.
 */
public class ChooseProtocol {
	public int chooseProtocol(String name) {
		if ("CANProtocol".equals(name))
			return 7;
		if ("TP20CANProtocol".equals(name))
			return 9;
		if ("BoschProtocol".equals(name))
			return 5;
		if ("KWPProtocol".equals(name))
			return 2;
		return 0;
	}
}
