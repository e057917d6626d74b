/*
 * Lets the user choose one of two speed units with radio buttons and returns the choice to the
 * caller. onCreate fills in the labels through init, then checks the kilometer-per-hour button if
 * the "mTv_setting_speedUnit" extra matches its text ignoring case, and the other button
 * otherwise. Clicks set speedUnit to the chosen label and mSpeedUnitValue to 0 or 1. Back or menu
 * item 0x01 calls setData, which returns both values in "SpeedUnit" and "speedUnitValue" with
 * RESULT_OK and finishes.
 */
package com.ralmezo.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.vw_pl.OBDUiActivity;

public class OBDSettingSpeedUnit extends Activity {

	TextView mTvSettingItemSpeedUnitTitle = null;
	RadioButton mRb_setting_kilometerOrHour = null;
	RadioButton mRb_setting_mileOrHour =null;
	String speedUnit = null ;
	int mSpeedUnitValue = 0;
	StringTextLib Text = OBDUiActivity.Text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_speedunit);
		// init sets the button labels that the comparison below depends on.
		init();
		String unit = getIntent().getStringExtra("mTv_setting_speedUnit");
		// For example, an extra equal to the mile-per-hour label, or any text that does not match,
		// selects the mile-per-hour button with value 1.
		if(unit.equalsIgnoreCase(mRb_setting_kilometerOrHour.getText().toString())){
			mRb_setting_kilometerOrHour.setChecked(true);
			speedUnit = (String) mRb_setting_kilometerOrHour.getText();
			mSpeedUnitValue = 0;
		}else{
			mRb_setting_mileOrHour.setChecked(true);
			speedUnit = (String) mRb_setting_mileOrHour.getText();
			mSpeedUnitValue = 1;
		}
	}
	
	private void init(){
		mTvSettingItemSpeedUnitTitle = (TextView) findViewById(R.id.tv_settingItemSpeedUnitTitle);
		mTvSettingItemSpeedUnitTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD_ITALIC);
		mTvSettingItemSpeedUnitTitle.setText(Text.settingSpeedUnitName);
				
		mRb_setting_kilometerOrHour  = (RadioButton) findViewById(R.id.rb_setting_kilometerOrHour);
		mRb_setting_kilometerOrHour.setText(Text.settingKilometerOrHourUnit);
		mRb_setting_mileOrHour  = (RadioButton) findViewById(R.id.rb_setting_mileOrHour);
		mRb_setting_mileOrHour.setText(Text.settingMileOrHourUnit);
		
		mRb_setting_kilometerOrHour.setOnClickListener(mOnClickListener);
		mRb_setting_mileOrHour.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Records the selection only; the result is built in setData.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_setting_kilometerOrHour:
				speedUnit = (String) mRb_setting_kilometerOrHour.getText();
				mSpeedUnitValue = 0;
				break;

			case R.id.rb_setting_mileOrHour:
				speedUnit = (String) mRb_setting_mileOrHour.getText();
				mSpeedUnitValue = 1;
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back delivers the current selection as the result instead of cancelling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setData();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * setResult ignores the target class; only the two extras reach the caller.
	 */
	private void setData(){
		Intent mIntent = new Intent(OBDSettingSpeedUnit.this,OBDSettingItemActivity.class);
		mIntent.putExtra("SpeedUnit", speedUnit);
		mIntent.putExtra("speedUnitValue", mSpeedUnitValue);
		setResult(Activity.RESULT_OK, mIntent);
		finish();	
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
