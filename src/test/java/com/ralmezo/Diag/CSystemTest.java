/*
 * Runs CSystem's sample reads and writes under Robolectric and checks the sizes, values and ranges
 * of what they give back.
 */
package com.ralmezo.Diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmezo.comm.Binary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CSystemTest {

	@Test
	public void sampleCallsReturnTheirSampleData() {
		CSystem system = new CSystem(RuntimeEnvironment.getApplication());

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		system.ReadVer(rows);
		system.ReadVer(rows);
		assertEquals(12, rows.size());
		assertEquals("SIMOS76 1.6l 2V 1082", rows.get(1).get("value"));

		system.ReadDtc(rows);
		// ReadDtc may report no codes or four; either way the 12 version rows are gone, so it
		// empties rows before filling it.
		assertTrue(rows.size() == 0 || (rows.size() == 4 && rows.get(0).get("DtcID").equals("P1609")));

		ArrayList<HashMap<String, Object>> stream = new ArrayList<HashMap<String, Object>>();
		assertEquals(1, system.ReadCds(stream, 0));
		assertEquals(4, stream.size());
		int speed = (Integer) stream.get(0).get("value");
		assertTrue(speed >= 0 && speed < 2000);

		assertEquals(1, system.VW_AUDI_COMMON_OilReset_step1(0));

		// The long coding is 34 bytes: the 0x5a,0x9a answer head and 32 coding bytes, so
		// charAt(20) is coding byte 18, the byte that OneKeyCloseWindowTest toggles.
		Binary coding = system.readLongCode();
		assertEquals(34, coding.length());
		assertEquals("0x5a,0x9a,0x60", coding.print().substring(0, 14));
		assertEquals(0x8c, coding.charAt(20));
		assertEquals(1, system.Coding(coding));
	}
}
