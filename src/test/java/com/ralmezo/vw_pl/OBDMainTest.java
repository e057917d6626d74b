/*
 * Checks OBDMain's start screen. It covers the library texts, the serial number saved in the iobd2
 * preferences, activation against ActivationServer on loopback, the OBD2 tile's download offer and
 * the exit dialog. Answers to these clicks end in dialogs that may appear later, so dialogShowing
 * idles the main looper and polls for them.
 */
package com.ralmezo.vw_pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovel.vw_pl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class OBDMainTest {

	private static String text(String id) {
		// Library texts share this five-byte prefix; callers give only the last byte.
		return OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01," + id);
	}

	/** Runs the main looper until the latest dialog shows the message, for at most 10 s. */
	private static AlertDialog dialogShowing(String message) throws InterruptedException {
		// 500 rounds of 20 ms make the 10 s limit.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString()))
				return dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog showing: " + message);
	}

	private static OBDMain activate(String sn) {
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		((EditText) main.findViewById(R.id.et_main_active_number)).setText(sn);
		main.findViewById(R.id.btn_active_SN).performClick();
		return main;
	}

	@Test
	public void mainScreenShowsLibraryTextsAndTheSavedSerialNumber() {
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		EditText sn = (EditText) main.findViewById(R.id.et_main_active_number);
		assertEquals("Wpisz numer seryjny", sn.getHint().toString());
		assertEquals("Aktywuj", ((Button) main.findViewById(R.id.btn_active_SN)).getText().toString());
		assertEquals("OBD2", ((TextView) main.findViewById(R.id.tv_main_obd2)).getText().toString());
		assertEquals("VW", ((TextView) main.findViewById(R.id.tv_main_vw)).getText().toString());
		// With no serial number saved the tile icon has no image. Once a number is saved under SN,
		// the field shows it and the icon gets an image.
		assertEquals(null, ((ImageView) main.findViewById(R.id.iv_main_vw)).getDrawable());

		RuntimeEnvironment.getApplication().getSharedPreferences("iobd2", Context.MODE_PRIVATE).edit()
				.putString("SN", "iVAG-00042").commit();
		main = Robolectric.buildActivity(OBDMain.class).setup().get();
		assertEquals("iVAG-00042", ((EditText) main.findViewById(R.id.et_main_active_number)).getText().toString());
		assertNotNull(((ImageView) main.findViewById(R.id.iv_main_vw)).getDrawable());
	}

	@Test
	public void malformedSerialNumberGivesTheToast() {
		// Too short a number is rejected with a toast, not a dialog.
		activate("iVAG-12");
		assertEquals(text("0xDD"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRefusesAWellFormedSerialNumber() throws Exception {
		ActivationServer server = ActivationServer.start();
		try {
			activate("iVAG-12345");
			// The refusal dialog repeats the number on its first line, and the server received the
			// number as androidSN in the posted JSON.
			dialogShowing("SN: iVAG-12345\n" + text("0xE1"));
			assertTrue(server.lastRequest, server.lastRequest.contains("\"androidSN\":\"iVAG-12345\""));
		} finally {
			server.stop();
		}
		// A refused number is not saved.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("iobd2", Context.MODE_PRIVATE)
				.getString("SN", ""));
	}

	@Test
	public void unreachableServerGivesTheNoNetworkMessage() throws Exception {
		// 24 characters pass the format check, but no server is started, so the request fails and
		// the no-network text shows.
		activate("ABCDEFGHIJKLMNOPQRSTUVWX");
		dialogShowing(text("0xE0"));
	}

	@Test
	public void obd2TileOffersTheDownloadWhenTheAppIsMissing() throws Exception {
		// checkActivities(true) makes startActivity throw when no activity handles the intent, so
		// the OBD2 app counts as missing. It is turned off again so that the download intent can
		// start and be recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		main.findViewById(R.id.ll_main_OBD2).performClick();
		AlertDialog offer = dialogShowing(text("0xDC"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith(".apk"));
	}

	@Test
	public void backOffersTheExitDialog() throws Exception {
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full back press, down then up, brings up the exit dialog; the screen finishes after
		// its positive button is clicked.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = dialogShowing(OBDMain.Text.mExit);
		assertFalse(main.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
