/*
 * Checks how Binary parses mixed text, prints it two ways and measures frames.
 */
package com.ralmezo.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BinaryTest {

	@Test
	public void parsesPrintsAndMeasures() {
		// Spaces, decimal and an upper-case 0X prefix all parse; print gives lower-case hex,
		// binaryToCommand upper-case.
		Binary bin = new Binary("0x10, 5,0XaB");
		assertEquals("0x10,0x05,0xab", bin.print());
		assertEquals("0x10,0x05,0xAB", bin.binaryToCommand());
		assertTrue(bin.equals("16,5,171"));
		assertEquals(2, new Binary("0,7,0,0").frameLength());
		assertEquals(0, new Binary(3).frameLength());

		Binary copy = new Binary("1,2,3");
		// Append(bin, 0, 2) leaves only bin's first two bytes; the three earlier bytes are gone.
		copy.Append(bin, 0, 2);
		assertEquals("0x10,0x05", copy.print());
	}
}
