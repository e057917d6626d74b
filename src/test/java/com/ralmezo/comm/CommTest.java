/*
 * Sends requests through Commbox and BluetoothConnect to VehicleAdapter, and calls the protocol
 * classes' pack and unpack directly, checking the exact bytes. setUp installs the adapter with the
 * module and builds a new Commbox before each test. A test that needs silence installs the adapter
 * again without the module. frame and merged feed hand-made receive frames through unpack.
 */
package com.ralmezo.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VehicleAdapter;

/**
 * The program's link, commbox and framing against the adapter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
	VehicleAdapter.Car car;
	Commbox box;

	@Before
	public void setUp() {
		car = VehicleAdapter.install(true);
		box = new Commbox(new BluetoothConnect());
	}

	static Frame frame(String... bins) {
		Frame f = new Frame();
		for (String b : bins) {
			f.add(new Binary(b));
		}
		return f;
	}

	/**
	 * Sets the flags, then unpack merges the frames under key "0" in place; the result is the
	 * first binary of that entry.
	 */
	static String merged(Protocol p, int flags, Frame f) {
		p.setParameter(flags);
		ReceiveFrame rf = new ReceiveFrame();
		rf.put("0", f);
		p.unpack(rf);
		return rf.get("0").get(0).print();
	}

	@Test
	public void bluetoothConnectsOnlyToTheBondedAdapter() throws Exception {
		BluetoothConnect link = new BluetoothConnect();
		// ConnectState is 1 while connected and 0 after a failed attempt.
		assertTrue(link.connectToMcu());
		assertEquals(1, link.ConnectState);
		// a closed link connects anew
		link.close();
		assertTrue(link.connectToMcu());
		assertTrue(link.mmSocket.isConnected());
		CopyOfBluetoothConnect copy = new CopyOfBluetoothConnect();
		assertTrue(copy.connectToMcu());
		copy.close();
		assertTrue(copy.connectToMcu());
		assertTrue(copy.mmSocket.isConnected());
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()).setName("iOBD2");
		WifiConnect wifi = new WifiConnect();
		assertTrue(wifi.connectToMcu(""));
		wifi.close();
		assertFalse(wifi.mmSocket.isConnected());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		link = new BluetoothConnect();
		assertFalse(link.connectToMcu());
		assertEquals(0, link.ConnectState);
		// nothing is sent without a link
		assertFalse(new Commbox(link).setCommPort(0, 2, 0xC509));
	}

	@Test
	public void tp20LongRequestAndLongAnswer() {
		CCANProtocol can = new CCANProtocol();
		assertTrue(box.setProtocol(can, true));
		can.canBusId(0x200);
		Frame f = box.sendBinaryReceiveFrame(0x800, new Binary("0x46,0xC0,0x00,0x10,0x00,0x03,0x01"));
		assertEquals("0x07,0x02,0x46,0x00,0xd0,0x40,0x07,0x00,0x03,0x01", f.get(0).print());
		can.canBusId(0x740);
		f = box.sendBinaryReceiveFrame(0x800, new Binary("0xA0,0x0F,0x8A,0xFF,0x32,0xFF"));
		assertEquals("0x06,0x03,0x00,0xa1,0x0f,0x8a,0xff,0x4a,0xff", f.get(0).print());

		CTP20CANProtocol tp = new CTP20CANProtocol();
		tp.canBusId(0x740);
		box.SetUserProt(tp);
		// Positive answers carry the request byte plus 0x40: 0x10 gives 0x50, 0x3B gives 0x7B and
		// 0x1A gives 0x5A.
		assertEquals("0x50,0x89", box.sendBinaryReceiveFrame(0x1800, new Binary("0x10,0x89")).get(0).print());
		Binary write = new Binary("0x3B,0x9A");
		Binary read = new Binary("0x5A,0x9A");
		// write and read carry the car's 32 coding bytes with bit 6 of byte 18 flipped, behind
		// their two-byte heads, so each is 34 bytes.
		for (int i = 0; i < 32; i++) {
			short b = (short)(car.coding[i] ^ (i == 18 ? 0x40 : 0));
			write.add(b);
			read.add(b);
		}
		// The first frame takes 5 bytes and each later frame takes 7: the remaining 34 - 5 = 29
		// bytes need 5 more frames, 6 in all.
		assertEquals(6, tp.pack(write).count());
		// 12 bytes: 5 in the first frame, 7 in the last
		CTP20CANProtocol tp12 = new CTP20CANProtocol();
		tp12.canBusId(0x740);
		tp12.setParameter(0x800);
		Frame twelve = tp12.pack(new Binary("0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C"));
		assertEquals(2, twelve.count());
		// After the id bytes 0x07,0x40 and one more byte, the last frame carries data bytes 6 to
		// 12.
		assertEquals("0x08,0x07,0x40,0x11,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c", twelve.get(1).print());
		// With canType 1 the head grows to five bytes, and eight data bytes still fit one frame.
		tp12.canType((short)1);
		assertEquals("0x88,0x00,0x00,0x07,0x40,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08",
				tp12.pack(new Binary("0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08")).get(0).print());
		assertEquals("0x7b,0x9a", box.sendBinaryReceiveFrame(0x1800, write).get(0).print());
		// Only byte 18 changed in VehicleAdapter's coding, from 0x8c to 0x8c ^ 0x40 = 0xcc.
		assertEquals(0x8c ^ 0x40, car.coding[18]);
		f = box.sendBinaryReceiveFrame(0x1800, new Binary("0x1A,0x9A"));
		assertEquals(read.print(), f.get(0).print());
		assertEquals("0x7f,0x3b,0x13", box.sendBinaryReceiveFrame(0x1800, new Binary("0x3B,0x9A,0x01")).get(0).print());
	}

	@Test
	public void kwp2000FramesAndFastInit() {
		CKWPProtocol kwp = new CKWPProtocol((short)0x11, (short)0xF1);
		assertEquals(2, kwp.getProtocolType());
		kwp.setParameter(0x800);
		// The format byte 0x82 is 0x80 plus 2 data bytes, followed by target 0x11 and source 0xF1.
		// The checksum is the byte sum 0x82+0x11+0xF1+0x1A+0x80 = 542, and 542 mod 256 = 0x1E.
		assertEquals("0x82,0x11,0xf1,0x1a,0x80,0x1e", kwp.pack(new Binary("0x1A,0x80")).get(0).print());
		// 64 data bytes no longer fit in the format byte, so a separate length byte at index 3
		// holds 64: 4 head bytes + 64 + checksum = 69.
		Binary big = kwp.pack(new Binary(new short[64], 64)).get(0);
		assertEquals(69, big.length());
		assertEquals(64, big.charAt(3));
		// The merge keeps each frame's data: 0x7E from the first, and 0x01,0x02 from the second,
		// whose length sits in its fourth byte.
		assertEquals("0x7e,0x01,0x02", merged(kwp, 0x1000, frame("0x81,0xF1,0x11,0x7E,0x71", "0x80,0xF1,0x11,0x02,0x01,0x02,0x77")));

		box.setTimeout(3000);
		assertTrue(box.setProtocol(kwp, true));
		// Fast init answers the 0x81 request with 0xC1 behind the usual head.
		Frame f = box.QuickPulseEnter((short)0x900, (short)1, new short[]{0x81}, (short)25, (short)25);
		assertEquals("0x83,0xf1,0x11,0xc1,0xef,0x8f,0xc4", f.get(0).print());
		f = box.sendBinaryReceiveFrame(0x1900, new Binary("0x1A,0x80"));
		assertEquals(0x5A, f.get(0).charAt(0));
		assertTrue(box.keepCommLink(0x900, 500, new Binary("0x3E")));
		assertTrue(box.controlCommLink(0xFF));
		assertEquals("0xc2", box.sendBinaryReceiveFrame(0x1900, new Binary("0x82")).get(0).print());
	}

	@Test
	public void canAndBoschMerge() {
		CCANProtocol can = new CCANProtocol();
		// A single frame: 0x03 counts the data bytes, and the padding after them is dropped.
		assertEquals("0x41,0x00,0xbe", merged(can, 0x1800, frame("0x08,0x07,0xE8,0x03,0x41,0x00,0xBE,0x00,0x00,0x00,0x00")));
		// The first frame 0x10,0x0A announces 10 bytes and brings 6; the 0x21 frame brings the
		// last 4, and its padding is dropped.
		assertEquals("0x62,0xf1,0x90,0x57,0x30,0x4c,0x30,0x5a,0x5a,0x5a",
				merged(can, 0x1800, frame("0x08,0x07,0xE8,0x10,0x0A,0x62,0xF1,0x90,0x57,0x30,0x4C",
						"0x08,0x07,0xE8,0x21,0x30,0x5A,0x5A,0x5A,0x00,0x00,0x00")));
		can.canType((short)1);
		assertEquals("0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a",
				merged(can, 0x1800, frame("0x88,0x18,0xDA,0xF1,0x10,0x10,0x0A,0x01,0x02,0x03,0x04,0x05,0x06",
						"0x88,0x18,0xDA,0xF1,0x10,0x21,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D")));
		// Each block's first byte equals the block's size; the merge keeps what lies between the
		// third byte and the closing 0x03, first 0x41, then 0x42,0x43.
		assertEquals("0x41,0x42,0x43", merged(new CBoschProtocol(), 0x1000,
				frame("0x05,0x01,0xF6,0x41,0x03", "0x06,0x03,0xF6,0x42,0x43,0x03")));
	}

	@Test
	public void silenceGivesAnEmptyFrameAfterTheTimeout() {
		car = VehicleAdapter.install(false);
		box.setTimeout(300);
		CCANProtocol can = new CCANProtocol();
		assertTrue(box.setProtocol(can, true));
		can.canBusId(0x200);
		long t = System.currentTimeMillis();
		// With the adapter installed without the module, nothing answers on 0x200; the send gives
		// an empty frame only after the full 300 ms.
		assertEquals(0, box.sendBinaryReceiveFrame(0x1800, new Binary("0x46,0xC0,0x00,0x10,0x00,0x03,0x01")).count());
		assertTrue(System.currentTimeMillis() - t >= 300);
		assertEquals(0, box.FiveBaudEnter(0x01).count());
		// K-line: nothing answers before the fast-init start
		assertTrue(box.setProtocol(new CKWPProtocol((short)0x11, (short)0xF1), true));
		assertEquals(0, box.sendBinaryReceiveFrame(0x1900, new Binary("0x3E")).count());
	}
}
