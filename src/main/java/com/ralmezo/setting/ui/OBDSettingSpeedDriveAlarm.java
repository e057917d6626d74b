/*
 * Edits a speed alarm threshold: a toggle turns the alarm on or off, and switching it on opens a
 * dialog where a whole number is entered. The starting state comes from the
 * "mSpeedDriveAlarmmValues" extra, where a positive value checks the toggle and anything else
 * leaves it unchecked; mSpeedDriveAlarm tracks the toggle's on or off label. Confirming a valid
 * number in the dialog, pressing Back, or choosing menu item 0x01 calls setData, which returns the
 * label in "SpeedDriveAlarm" and the number in "values" with RESULT_OK and finishes.
 */
package com.ralmezo.setting.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mivovel.vw_pl.R;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.vw_pl.OBDUiActivity;

public class OBDSettingSpeedDriveAlarm extends Activity {
	ToggleButton mTB_setting_speedDriveAlram = null;
	TextView mTvSettingItemSpeedDriveAlramTitle = null;
	TextView mTvSettingItemSpeedDriveAlramName = null;
	String mSpeedDriveAlarm = null;
	/**
	 * Threshold; zero or less counts as off, because onCreate then leaves the toggle unchecked and
	 * unchecking resets it to 0.
	 */
	int mSpeedDriveAlarmValues = 0;
	EditText mEditText = null;
	/**
	 * Built once by onCreateDialog(1); Activity.showDialog reuses that instance on later calls,
	 * and the button handlers close it through this field.
	 */
	Dialog mDialog = null;
	boolean isShow ;
	StringTextLib Text = OBDUiActivity.Text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_speeddrivealram);
		mSpeedDriveAlarm = getIntent().getStringExtra("mTv_setting_speedDriveAlarm");
		mSpeedDriveAlarmValues = getIntent().getIntExtra("mSpeedDriveAlarmmValues", 0);
		isShow = getIntent().getBooleanExtra("isShow", false);
		// init must run before the checks below because it finds the toggle and sets its on and
		// off texts.
		init();
		
		// setChecked runs the listener registered in init if it changes the state, so a positive
		// starting value can open the value dialog as soon as the screen appears.
		if(mSpeedDriveAlarmValues>0){
			mTB_setting_speedDriveAlram.setChecked(true);
			mSpeedDriveAlarm = mTB_setting_speedDriveAlram.getTextOn().toString();
		}else{
			mTB_setting_speedDriveAlram.setChecked(false);
			mSpeedDriveAlarm = mTB_setting_speedDriveAlram.getTextOff().toString();
		}
	}
	
	private void init(){
		mTvSettingItemSpeedDriveAlramTitle = (TextView) findViewById(R.id.tv_settingItemSpeedDriveAlramTitle);
		mTvSettingItemSpeedDriveAlramTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD_ITALIC);
		mTvSettingItemSpeedDriveAlramTitle.setText(Text.settingSpeedDriveAlarmName);
		
		mTvSettingItemSpeedDriveAlramName = (TextView) findViewById(R.id.tv_settingItemSpeedDriveAlramName);
		mTvSettingItemSpeedDriveAlramName.setText(Text.settingSpeedDriveAlarmName);
		
		mTB_setting_speedDriveAlram = (ToggleButton) findViewById(R.id.tb_setting_speedDriveAlram);
		mTB_setting_speedDriveAlram.setTextOn(Text.on);
		mTB_setting_speedDriveAlram.setTextOff(Text.off);
		mTB_setting_speedDriveAlram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking opens the dialog but leaves the stored number unchanged; unchecking
				// zeroes it at once without returning a result.
				if(isChecked){
					mSpeedDriveAlarm = mTB_setting_speedDriveAlram.getTextOn().toString();
					showDialog(1);
				}else{
					mSpeedDriveAlarm = mTB_setting_speedDriveAlram.getTextOff().toString();
					mSpeedDriveAlarmValues = 0;
				}
			}
		});
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			// The title joins two text-table entries with a text looked up in OBDUiActivity.db.
			mBuilder.setTitle(Text.arleam+"  "+Text.settingUnit+OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xF5"));
			LinearLayout mLayLinearLayout = new LinearLayout(this);
			mLayLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mLayLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mEditText = new EditText(this);
			mEditText.setHint("");
			mEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Pre-fills the field with the threshold current when the dialog is built, e.g. "0" if
			// the alarm was off.
			mEditText.setText(String.valueOf(mSpeedDriveAlarmValues));
			LinearLayout mLayout = new LinearLayout(this);
			mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mLayout.setOrientation(LinearLayout.HORIZONTAL);
			Button mButton1 = new Button(this);
			mButton1.setBackgroundResource(R.drawable.countersign);
			mButton1.setTextSize(20);
			mButton1.setText(Text.countersign);
			Button mButton2 = new Button(this);
			mButton2.setBackgroundResource(R.drawable.cancel);
			mButton2.setTextSize(20);
			mButton2.setText(Text.cancle);
			mLayout.addView(mButton1);
			mLayout.addView(mButton2);
			mLayLinearLayout.addView(mEditText);
			mLayLinearLayout.addView(mLayout);
			mBuilder.setView(mLayLinearLayout);
			mDialog = mBuilder.create();
			mButton1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String values = mEditText.getText().toString();
					// Empty or non-numeric text, or a number outside the int range, leaves the
					// dialog open. Zero or less turns the alarm off, as unchecking does.
					try {
						mSpeedDriveAlarmValues = Integer.valueOf(values);
					} catch (NumberFormatException e) {
						return;
					}
					mDialog.dismiss();
					// For example, entering "0" or "-5" unchecks the toggle, and its listener then
					// sets the off label and a value of 0, which is what setData returns.
					if(mSpeedDriveAlarmValues<=0){
						mTB_setting_speedDriveAlram.setChecked(false);
					}
					setData(); 	
				}
			});
			mButton2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel keeps the toggle on only if a positive threshold is already stored;
					// otherwise unchecking resets the label and value through the toggle listener.
					if(mSpeedDriveAlarmValues>0){
						mDialog.dismiss();
					}else{
						mDialog.dismiss();
						mTB_setting_speedDriveAlram.setChecked(false);
					}
				}
			});
			break;
		}
		return mDialog;
	}
	
	/**
	 * Reports the current label and threshold as the result and finishes; the confirm button, Back
	 * and menu item 0x01 all end here.
	 */
	public void setData(){
		Intent mIntent = new Intent(OBDSettingSpeedDriveAlarm.this,OBDSettingItemActivity.class);
		mIntent.putExtra("SpeedDriveAlarm", mSpeedDriveAlarm);
		mIntent.putExtra("values", mSpeedDriveAlarmValues);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current state rather than cancelling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setData();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {		
		case 0x01:
			setData();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
