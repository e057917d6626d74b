/*
 * Holds answer Frames in a HashMap by string key; Commbox puts all the answers under "0" and reads
 * them back after unpack. A missing key gives null, put replaces an existing key, and count gives
 * the number of keys, not of frames.
 */
package com.ralmezo.comm;

import java.util.HashMap;

/**
 * Received frames by key; get(int) reads the key "0", "1", ...
 */
public class ReceiveFrame {
	public HashMap<String, Frame> receiveFrame = new HashMap<String, Frame>();

	public void put(String key, Frame frame) {
		receiveFrame.put(key, frame);
	}

	public Frame get(String key) {
		return receiveFrame.get(key);
	}

	public Frame get(int index) {
		return receiveFrame.get(String.valueOf(index));
	}

	public int count() {
		return receiveFrame.size();
	}

	public void clear() {
		receiveFrame.clear();
	}
}
