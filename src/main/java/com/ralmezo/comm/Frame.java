/*
 * Keeps frames in insertion order in an ArrayList; get behaves as ArrayList's get, so an index
 * outside 0 to count()-1 throws.
 */
package com.ralmezo.comm;

import java.util.ArrayList;

/**
 * Ordered list of frames, each one Binary.
 */
public class Frame {
	private ArrayList<Binary> frames;

	public Frame() {
		frames = new ArrayList<Binary>();
	}

	/**
	 * Only pre-sizes the list; count() still starts at 0.
	 */
	public Frame(int capacity) {
		frames = new ArrayList<Binary>(capacity);
	}

	public void add(Binary bin) {
		frames.add(bin);
	}

	public int count() {
		return frames.size();
	}

	public Binary get(int index) {
		return frames.get(index);
	}

	public void clear() {
		frames.clear();
	}
}
