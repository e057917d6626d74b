/*
 * Menu screen whose two rows open the car settings menu or the unit settings. Its public static
 * fields outlive any one instance and are read by the other screens and the diagnosis code. db
 * must be set before this screen starts, because onCreate reads it without a check.
 */
package com.ralmezo.vw_pl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivovel.vw_pl.R;
import com.ralmezo.Diag.CSystem;
import com.ralmezo.comm.BluetoothConnect;
import com.ralmezo.comm.Commbox;
import com.ralmezo.file.CDataBase;
import com.ralmezo.file.CodePage;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.setting.ui.OBDSettingItemActivity;
import com.ralmezo.setting.ui.OBDSettingMeunActivity;

import java.util.ArrayList;

/**
 * The VW screen: leads to the car settings menu and the unit settings. Its static fields are the
 * state that the other screens and the diagnosis systems share.
 */
public class OBDUiActivity extends Activity {

	public static String language = "";
	public static CodePage cp = null;
	public static CDataBase db = null;
	public static boolean demo = false;
	public static ArrayList<Object> m_Al = null;
	public static StringTextLib Text = null;
	public static CSystem m_diag = null;
	public static Commbox commbox = null;
	public static boolean isConnectVehicle = false;
	public static boolean debugMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_main);

		Text = new StringTextLib(this);
		if (commbox == null) {
			// Only the first creation builds a Bluetooth link; later ones reuse it until commbox
			// is set back to null, as the tests do.
			commbox = new Commbox(new BluetoothConnect());
		}

		// Entry 0 is the car settings menu, entry 1 the unit settings.
		String[] entries = new String[] {
				db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x29"),
				db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x2A") };
		ListView menu = (ListView) findViewById(R.id.lv_ui_menu);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any position other than 0 opens the unit settings.
				Class<?> screen = position == 0 ? OBDSettingMeunActivity.class : OBDSettingItemActivity.class;
				startActivity(new Intent(OBDUiActivity.this, screen));
			}
		});
	}
}
