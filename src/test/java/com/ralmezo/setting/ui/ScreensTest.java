/*
 * Walks the screens as a user would: from OBDMain to the reset menu and its oil reset, and to the
 * unit settings with their three sub-screens and stored values. Screens are chained by taking each
 * started intent and building its activity. Results are handed back by giveBack, which needs the
 * request field to hold the intent that opened the sub-screen.
 */
package com.ralmezo.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.reset.ResetMenuActivity;
import com.ralmezo.vw_pl.OBDMain;
import com.ralmezo.vw_pl.OBDUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Intent of the sub-screen that choose or the alarm row opened last; giveBack returns the
	 * result against it.
	 */
	private Intent request;

	@Test
	public void resetMenuRunsOilReset() throws Exception {
		OBDUiActivity.m_diag = null;
		Activity a = openUi();
		click(a, R.id.lv_ui_menu, 0);
		a = next(a);
		click(a, R.id.lv_setting_menu, 0);
		a = next(a);
		assertTrue(a instanceof ResetMenuActivity);
		ListView list = (ListView) a.findViewById(R.id.lv_setting_menu);
		assertEquals(9, list.getAdapter().getCount());
		// Nine reset entries; the first one is the oil reset that the click below runs.
		assertEquals(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x30"), list.getAdapter().getItem(0));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, R.id.lv_setting_menu, 0);
		// The reset answers off the main thread, so the main looper is idled for up to 5 s until a
		// new dialog replaces the one seen before the click.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowAlertDialog.getLatestAlertDialog() == before && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != before && dialog.isShowing());
		assertEquals(OBDUiActivity.Text.ExecutionSucce, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void unitSettingsAreShownAndKept() {
		Activity ui = openUi();
		click(ui, R.id.lv_ui_menu, 1);
		Activity item = next(ui);
		StringTextLib t = OBDUiActivity.Text;
		// With fresh preferences the rows read kilometres, kilometres per hour and the alarm off.
		assertRows(item, t.settingKilometerUnit, t.settingKilometerOrHourUnit, t.off);

		Activity sub = choose(item, R.id.ll_setting_milesUnit, R.id.rb_setting_mile);
		// Back finishes the sub-screen with its result; giveBack passes that result to the
		// settings screen.
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		giveBack(item, sub);
		sub = choose(item, R.id.ll_setting_speedUnit, R.id.rb_setting_mileOrHour);
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		giveBack(item, sub);
		// Switching the alarm on opens the threshold dialog; its first button confirms.
		OBDSettingSpeedDriveAlarm alarm = (OBDSettingSpeedDriveAlarm) choose(item,
				R.id.ll_setting_speedDriveAlarm, R.id.tb_setting_speedDriveAlram);
		// An empty threshold keeps the dialog open.
		confirm(alarm, "");
		assertFalse(alarm.isFinishing());
		confirm(alarm, "120");
		giveBack(item, alarm);

		// With a threshold of 120, the row shows the on text, the number and the speed unit chosen
		// above.
		String alarmText = t.on + " 120 " + t.settingMileOrHourUnit;
		assertRows(item, t.settingMileUnit, t.settingMileOrHourUnit, alarmText);
		// A newly built settings screen shows the same rows, so the choices were stored and not
		// only displayed.
		assertRows(Robolectric.buildActivity(OBDSettingItemActivity.class).setup().get(),
				t.settingMileUnit, t.settingMileOrHourUnit, alarmText);

		// With a threshold set the dialog opens at once; a threshold of 0 turns the alarm off.
		item.findViewById(R.id.ll_setting_speedDriveAlarm).performClick();
		request = shadowOf(item).getNextStartedActivity();
		alarm = (OBDSettingSpeedDriveAlarm) start(request);
		confirm(alarm, "0");
		giveBack(item, alarm);
		assertRows(item, t.settingMileUnit, t.settingMileOrHourUnit, t.off);
	}

	private static void confirm(OBDSettingSpeedDriveAlarm alarm, String threshold) {
		// The confirm button is found through the layout: the second child of the edit text's
		// parent is a group whose first child confirms.
		alarm.mEditText.setText(threshold);
		((ViewGroup) ((ViewGroup) alarm.mEditText.getParent()).getChildAt(1)).getChildAt(0).performClick();
	}

	private Activity openUi() {
		Activity main = Robolectric.buildActivity(OBDMain.class).setup().get();
		main.findViewById(R.id.ll_main_VW).performClick();
		return next(main);
	}

	private static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Activity next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	private static void click(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// The adapter makes the row view that is passed in, so the click does not depend on the
		// list's own children.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens a row's sub-screen from the settings screen and clicks a button on it. */
	private Activity choose(Activity item, int row, int button) {
		item.findViewById(row).performClick();
		request = shadowOf(item).getNextStartedActivity();
		Activity sub = start(request);
		sub.findViewById(button).performClick();
		return sub;
	}

	private void giveBack(Activity item, Activity sub) {
		// Fails unless the sub-screen finished itself.
		assertTrue(sub.isFinishing());
		shadowOf(item).receiveResult(request, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		// Idling lets any work queued by the result run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRows(Activity item, String miles, String speed, String alarm) {
		assertEquals(miles, text(item, R.id.tv_setting_milesUnit));
		assertEquals(speed, text(item, R.id.tv_setting_speedUnit));
		assertEquals(alarm, text(item, R.id.tv_setting_speedDriveAlarm));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
