/*
 * Loads the three unit settings from preferences in onCreate and shows them; a click starts the
 * matching sub-screen with the current values as extras. When a sub-screen returns RESULT_OK with
 * data, onActivityResult takes the new values of that setting, writes all six preference values
 * back and redraws. The string and int fields are the one copy that show, the intents and the
 * preferences all read.
 */
package com.ralmezo.setting.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.util.OBDUtil;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * Unit settings: distance unit, speed unit and speed alarm. Each row opens its sub-screen for a
 * result; what comes back is shown and kept in the "iobd2" preferences under the result's keys.
 */
public class OBDSettingItemActivity extends Activity implements View.OnClickListener {

	/**
	 * These request codes tell onActivityResult which sub-screen answered.
	 */
	private static final int REQUEST_MILES_UNIT = 1;
	private static final int REQUEST_SPEED_UNIT = 2;
	private static final int REQUEST_SPEED_DRIVE_ALARM = 3;

	/**
	 * Read when the activity object is constructed, so OBDUiActivity.Text must exist before this
	 * screen opens.
	 */
	StringTextLib Text = OBDUiActivity.Text;

	private SharedPreferences sp;

	private TextView mTv_setting_milesUnit;
	private TextView mTv_setting_speedUnit;
	private TextView mTv_setting_speedDriveAlarm;

	String milesUnit;
	/**
	 * The milesValue and speedUnitValue numbers are stored beside their labels, but show uses only
	 * the labels and the alarm threshold.
	 */
	int milesValue;
	String speedUnit;
	int speedUnitValue;
	String speedDriveAlarm;
	int speedDriveAlarmValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_item);

		TextView title = (TextView) findViewById(R.id.tv_settingItemTitle);
		title.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x2A"));
		OBDUtil.setTitleAttr((Double) OBDUiActivity.m_Al.get(4), title);

		// The three row names are fixed; the three value views below start empty until show fills
		// them.
		initText(R.id.tv_setting_milesUnitName, Text.settingMilesUnitName);
		initText(R.id.tv_setting_speedUnitName, Text.settingSpeedUnitName);
		initText(R.id.tv_setting_speedDriveAlarmName, Text.settingSpeedDriveAlarmName);
		// The value views are kept in fields so that show can update them after each result.
		mTv_setting_milesUnit = initText(R.id.tv_setting_milesUnit, "");
		mTv_setting_speedUnit = initText(R.id.tv_setting_speedUnit, "");
		mTv_setting_speedDriveAlarm = initText(R.id.tv_setting_speedDriveAlarm, "");

		findViewById(R.id.ll_setting_milesUnit).setOnClickListener(this);
		findViewById(R.id.ll_setting_speedUnit).setOnClickListener(this);
		findViewById(R.id.ll_setting_speedDriveAlarm).setOnClickListener(this);

		// First use: kilometre, km/h, alarm off.
		sp = getSharedPreferences("iobd2", Context.MODE_PRIVATE);
		milesUnit = sp.getString("MilesUnit", Text.settingKilometerUnit);
		milesValue = sp.getInt("milesValue", 0);
		speedUnit = sp.getString("SpeedUnit", Text.settingKilometerOrHourUnit);
		speedUnitValue = sp.getInt("speedUnitValue", 0);
		speedDriveAlarm = sp.getString("SpeedDriveAlarm", Text.off);
		speedDriveAlarmValues = sp.getInt("values", 0);
		show();
	}

	private TextView initText(int id, String text) {
		TextView tv = (TextView) findViewById(id);
		// The entry at index 4 of OBDUiActivity.m_Al is cast to Double, so it must hold one, or
		// the cast throws.
		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv);
		tv.setText(text);
		return tv;
	}

	/**
	 * The alarm row gives the on/off label and, when a threshold is set, the threshold in the
	 * current speed unit.
	 */
	private void show() {
		mTv_setting_milesUnit.setText(milesUnit);
		mTv_setting_speedUnit.setText(speedUnit);
		// For example, label On, threshold 120 and unit km/h show as On 120 km/h; a threshold of 0
		// or less shows the label alone.
		if (speedDriveAlarmValues > 0) {
			mTv_setting_speedDriveAlarm.setText(speedDriveAlarm + " " + speedDriveAlarmValues + " " + speedUnit);
		} else {
			mTv_setting_speedDriveAlarm.setText(speedDriveAlarm);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_setting_milesUnit: {
			Intent intent = new Intent(this, OBDSettingMilesUnit.class);
			// The sub-screen gets the current label, so it can start from the current choice.
			intent.putExtra("mTv_setting_milesUnit", milesUnit);
			startActivityForResult(intent, REQUEST_MILES_UNIT);
			break;
		}
		case R.id.ll_setting_speedUnit: {
			Intent intent = new Intent(this, OBDSettingSpeedUnit.class);
			intent.putExtra("mTv_setting_speedUnit", speedUnit);
			startActivityForResult(intent, REQUEST_SPEED_UNIT);
			break;
		}
		case R.id.ll_setting_speedDriveAlarm: {
			Intent intent = new Intent(this, OBDSettingSpeedDriveAlarm.class);
			intent.putExtra("mTv_setting_speedDriveAlarm", speedDriveAlarm);
			intent.putExtra("mSpeedDriveAlarmmValues", speedDriveAlarmValues);
			// Tells the alarm screen whether a threshold is currently set.
			intent.putExtra("isShow", speedDriveAlarmValues > 0);
			startActivityForResult(intent, REQUEST_SPEED_DRIVE_ALARM);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back, cancel or a result without data leaves the fields and the preferences unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_MILES_UNIT:
			// A missing string extra gives null, and a missing int extra gives 0.
			milesUnit = data.getStringExtra("MilesUnit");
			milesValue = data.getIntExtra("milesValue", 0);
			break;
		case REQUEST_SPEED_UNIT:
			speedUnit = data.getStringExtra("SpeedUnit");
			speedUnitValue = data.getIntExtra("speedUnitValue", 0);
			break;
		case REQUEST_SPEED_DRIVE_ALARM:
			speedDriveAlarm = data.getStringExtra("SpeedDriveAlarm");
			speedDriveAlarmValues = data.getIntExtra("values", 0);
			break;
		}
		// All six values are written, not only the changed setting, so the preferences always
		// match the fields.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("MilesUnit", milesUnit);
		editor.putInt("milesValue", milesValue);
		editor.putString("SpeedUnit", speedUnit);
		editor.putInt("speedUnitValue", speedUnitValue);
		editor.putString("SpeedDriveAlarm", speedDriveAlarm);
		editor.putInt("values", speedDriveAlarmValues);
		// commit writes synchronously, before show redraws.
		editor.commit();
		show();
	}
}
