/*
 * Shows the nine reset functions, named from the language library, and runs the chosen one off the
 * main thread. onCreate builds a main-thread Handler first, then the title and the list. A click
 * creates OBDUiActivity.m_diag if needed and starts a thread that calls execute. That thread posts
 * 1 or 0 to the Handler, which shows the result dialog on the main thread.
 */
package com.ralmezo.reset;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.Diag.CSystem;
import com.ralmezo.util.OBDUtil;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * The reset menu: the nine service functions of the diagnosis system. A click runs the function
 * on a background thread and reports its result in a dialog.
 */
public class ResetMenuActivity extends Activity {

	/**
	 * Library ids of the function names, in the order of IDM_RESET_01 to IDM_RESET_09.
	 */
	private static final String[] NAME_IDS = {
			"0xff,0x00,0x00,0x00,0x01,0x30", "0xff,0x00,0x00,0x00,0x01,0x31",
			"0xff,0x00,0x00,0x00,0x01,0x32", "0xff,0x00,0x00,0x00,0x01,0x33",
			"0xff,0x00,0x00,0x00,0x01,0x34", "0xff,0x00,0x00,0x00,0x01,0x35",
			"0xff,0x00,0x00,0x00,0x01,0x36", "0xff,0x00,0x00,0x00,0x01,0x37",
			"0xff,0x00,0x00,0x00,0x01,0x38" };

	/**
	 * Kept in the same order as NAME_IDS, so a list position picks both its name and its case in
	 * execute.
	 */
	private String[] names = new String[NAME_IDS.length];

	Handler mainHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_menu_ui);

		// Created on the main thread: the worker thread sends the result here (what: 1 success,
		// 0 failure).
		mainHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ResetMenuActivity.this);
				builder.setMessage(msg.what == 1 ? OBDUiActivity.Text.ExecutionSucce
						: OBDUiActivity.Text.ExecutionFailed);
				builder.setPositiveButton(OBDUiActivity.Text.yes, null);
				builder.create().show();
			}
		};

		TextView title = (TextView) findViewById(R.id.tv_carSettingUiTitle);
		// The title comes from the library, and its look is set from index 4 of
		// OBDUiActivity.m_Al.
		title.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xF4"));
		OBDUtil.setTitleAttr((Double) OBDUiActivity.m_Al.get(4), title);

		// Filled once here; the adapter reads only this array.
		for (int i = 0; i < NAME_IDS.length; i++) {
			names[i] = OBDUiActivity.db.SearchTextByID(NAME_IDS[i]);
		}

		ListView listView = (ListView) findViewById(R.id.lv_setting_menu);
		listView.setAdapter(new MyAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The shared diagnosis system is created here only on first use; later clicks
				// reuse it.
				if (OBDUiActivity.m_diag == null)
					OBDUiActivity.m_diag = new CSystem(ResetMenuActivity.this);
				// A new thread per click keeps the adapter exchanges, each of which can wait up to
				// its timeout, off the main thread.
				new Thread() {
					public void run() {
						mainHandler.sendEmptyMessage(execute(OBDUiActivity.m_diag, position) ? 1 : 0);
					}
				}.start();
			}
		});
	}

	/**
	 * Runs the function at the given list position; positions follow NAME_IDS.
	 */
	private boolean execute(CSystem diag, int position) {
		switch (position) {
		case 0:
			// OilReset reports success as 1, and any other value counts as failure.
			return diag.OilReset(CSystem.IDM_RESET_01, position) == 1;
		case 1:
			return diag.SrsReset(CSystem.IDM_RESET_02);
		case 2:
			return diag.OdmMeter(CSystem.IDM_RESET_03);
		case 3:
			return diag.Throttle(CSystem.IDM_RESET_04);
		case 4:
			return diag.ReadPins(CSystem.IDM_RESET_05);
		case 5:
			return diag.OpenCloseCallipers();
		case 6:
			return diag.TiltAngleCalibrate();
		case 7:
			return diag.ChangeBrakePads();
		case 8:
			return diag.ImmoMatch(CSystem.IDM_RESET_09);
		}
		// Any position outside 0 to 8 counts as failure.
		return false;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			// The library text of that row, which is empty when the library has no such id.
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is reused when the list offers one, so the icon, text look and name are set
			// again every time, or the row would keep another position's name.
			if (convertView == null) {
				convertView = View.inflate(ResetMenuActivity.this, R.layout.car_setting_ui_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.iv_car_setting_item_icon);
			icon.setImageResource(R.drawable.reset);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_car_setting_item_title);
			OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv);
			tv.setText(names[position]);
			return convertView;
		}
	}
}
