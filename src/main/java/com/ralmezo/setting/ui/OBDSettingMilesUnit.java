/*
 * Lets the user pick between two distance units with radio buttons and hands the choice back to
 * the caller as an activity result. onCreate labels the widgets through init, then preselects a
 * button by comparing the caller's "mTv_setting_milesUnit" extra with the kilometer button's text.
 * Clicks update milesUnit and milesUnitValue (0 for kilometer, 1 for mile), and setData returns
 * both in the "MilesUnit" and "milesValue" extras with RESULT_OK when Back or menu item 0x01 is
 * used.
 */
package com.ralmezo.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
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

public class OBDSettingMilesUnit extends Activity {

	/**
	 * Shared text table from OBDUiActivity that supplies every label shown here.
	 */
	StringTextLib Text = OBDUiActivity.Text;
	
	TextView mTvSettingItemMilesUnitTitle = null;
	RadioButton mRb_setting_kilometer = null;
	RadioButton mRb_setting_mile =null;
	String milesUnit = null ;
	int milesUnitValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_milesunit);
		
		// init must run first, because the comparison below reads the button text that init sets.
		init();
		
		String unit = getIntent().getStringExtra("mTv_setting_milesUnit");
		// The match ignores case and is made only against the kilometer label; any other string,
		// such as the mile label, selects the mile button with value 1.
		if(unit.equalsIgnoreCase(mRb_setting_kilometer.getText().toString())){
			mRb_setting_kilometer.setChecked(true);
			milesUnit = (String) mRb_setting_kilometer.getText();
			milesUnitValue = 0;
			Log.i("milesUnitValue \ufffd\ufffd\ufffd\ufffd", "milesUnitValue = "+milesUnitValue);
			
		}else{
			mRb_setting_mile.setChecked(true);
			milesUnit = (String) mRb_setting_mile.getText();
			milesUnitValue = 1;
			Log.i("milesUnitValue \u04e2\ufffd\ufffd", "milesUnitValue = "+milesUnitValue);
		}
	}
	
	private void init(){
		mTvSettingItemMilesUnitTitle = (TextView) findViewById(R.id.tv_settingItemMilesUnitTitle);
		mTvSettingItemMilesUnitTitle.setTypeface(Typeface.MONOSPACE,Typeface.BOLD_ITALIC);
		mTvSettingItemMilesUnitTitle.setText(Text.settingMilesUnitName);
				
		mRb_setting_kilometer  = (RadioButton) findViewById(R.id.rb_setting_kilometer);
		mRb_setting_kilometer.setText(Text.settingKilometerUnit);
		mRb_setting_mile  = (RadioButton) findViewById(R.id.rb_setting_mile);
		mRb_setting_mile.setText(Text.settingMileUnit);
		
		mRb_setting_kilometer.setOnClickListener(mOnClickListener);
		mRb_setting_mile.setOnClickListener(mOnClickListener);
		
	}
	/**
	 * Only records the choice; nothing reaches the caller until setData runs.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_setting_kilometer:
				milesUnit = (String) mRb_setting_kilometer.getText();
				milesUnitValue = 0;
				Log.i("milesUnitValue \ufffd\ufffd\ufffd\ufffd", "milesUnitValueMilegongli ="+milesUnitValue);
				break;

			case R.id.rb_setting_mile:
				milesUnit = (String) mRb_setting_mile.getText();
				milesUnitValue = 1;
				Log.i("milesUnitValue \u04e2\ufffd\ufffd", "milesUnitValueMileYingli = "+milesUnitValue);
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current choice instead of cancelling: setData sets the result and
		// finishes before the default Back handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setData();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setData(){
		// setResult ignores the target class; the Intent only carries the two extras to whichever
		// activity started this one for a result.
		Intent mIntent = new Intent(OBDSettingMilesUnit.this,OBDSettingItemActivity.class);
		mIntent.putExtra("MilesUnit", milesUnit);
		mIntent.putExtra("milesValue", milesUnitValue);
		Log.i("milesUnitValue", "milesUnitValueMile = "+milesUnitValue);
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
		// Menu item 0x01 returns the choice the same way Back does.
		case 0x01:
			setData();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
