/*
 * Drives the close-window setting end to end against VehicleAdapter. It checks that the screen
 * shows bit 6 of coding byte 18 (byte 20 of the read answer) in its check box and writes the
 * toggled coding back. It also checks the K-line fallback and a failed connection. The diagnosis
 * runs off the main thread, so the helpers poll the main looper until the list or dialog appears.
 */
package com.ralmezo.closewindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mivovel.vw_pl.R;
import com.ralmezo.Diag.Canbus;
import com.ralmezo.Diag.Kwp2000Pulse;
import com.ralmezo.comm.Binary;
import com.ralmezo.vw_pl.OBDMain;
import com.ralmezo.vw_pl.OBDUiActivity;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VehicleAdapter;

@RunWith(RobolectricTestRunner.class)
public class OneKeyCloseWindowTest {

	/**
	 * commbox and m_diag are static and only built while null, so each test clears them to get a
	 * new link and let the screen pick its own system.
	 */
	@Before
	public void reset() {
		OBDUiActivity.commbox = null;
		OBDUiActivity.m_diag = null;
	}

	/** Opens the screen as the program does: main, VW tile, car settings menu, entry 1. */
	private static Activity open() throws Exception {
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		main.findViewById(R.id.ll_main_VW).performClick();
		Activity ui = next(main);
		((ListView) ui.findViewById(R.id.lv_ui_menu)).performItemClick(null, 0, 0);
		Activity menu = next(ui);
		((ListView) menu.findViewById(R.id.lv_setting_menu)).performItemClick(null, 1, 1);
		return next(menu);
	}

	@SuppressWarnings("unchecked")
	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the latest dialog shows the message, for at most 15 s. */
	private static void dialogShowing(String message) throws InterruptedException {
		// 750 rounds of 20 ms make the 15 s; each round idles the main looper so that posted
		// dialogs get shown.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
					&& message.equals(shadowOf(dialog).getMessage().toString()))
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog showing: " + message);
	}

	private static CheckBox checkBox(Activity a) throws InterruptedException {
		ListView list = (ListView) a.findViewById(R.id.item_list);
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Polls the same way until the list has a row; row 0 holds the check box.
			if (list.getChildCount() > 0)
				return (CheckBox) list.getChildAt(0).findViewById(R.id.cb_one_key_close);
			Thread.sleep(20);
		}
		throw new AssertionError("no list");
	}

	@Test
	public void readsTogglesAndWritesBackBit6OfByte20() throws Exception {
		VehicleAdapter.Car car = VehicleAdapter.install(true);
		int[] expected = car.coding.clone();
		// Only bit 6 of coding byte 18 may change.
		expected[18] ^= 0x40;
		Activity a = open();
		CheckBox box = checkBox(a);
		// With the module present the CAN system is chosen; without it, the second test expects
		// Kwp2000Pulse.
		assertTrue(OBDUiActivity.m_diag instanceof Canbus);
		assertEquals(((car.coding[18] >> 6) & 1) == 1, box.isChecked());
		box.performClick();
		a.findViewById(R.id.btn_one_key_close_confirm).performClick();
		dialogShowing(OBDUiActivity.Text.ExecutionSucce);
		assertArrayEquals(expected, car.coding);

		// 3B 9A with a coding of the wrong size is refused (7F 3B 13)
		assertEquals(-2, OBDUiActivity.m_diag.Coding(new Binary(new short[20], 20)));
		assertArrayEquals(expected, car.coding);
	}

	@Test
	public void withoutModule46ItFallsBackToKLineAndIsNotSupported() throws Exception {
		VehicleAdapter.install(false);
		open();
		dialogShowing(OBDUiActivity.Text.noSupport);
		assertTrue(OBDUiActivity.m_diag instanceof Kwp2000Pulse);
	}

	@Test
	public void withoutAdapterTheConnectionFails() throws Exception {
		VehicleAdapter.install(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<android.bluetooth.BluetoothDevice>());
		open();
		dialogShowing(OBDUiActivity.Text.ConnectVehicleFail);
		assertFalse(OBDUiActivity.isConnectVehicle);
	}
}
