/*
 * Shows a two-row menu whose labels come from OBDUiActivity.db text lookups and whose icons are
 * drawables, and opens a different activity for each row. onCreate sets the title, calls init to
 * fill the items list, and then binds a MyAdapter over that list and a click listener to the
 * ListView. The click listener works from list position alone, so the order in which init adds
 * rows must match the branches in MyLVOnItemClickListener.
 */
package com.ralmezo.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.closewindow.OneKeyCloseWindowActivity;
import com.ralmezo.reset.ResetMenuActivity;
import com.ralmezo.util.OBDUtil;
import com.ralmezo.vw_pl.OBDUiActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OBDSettingMeunActivity extends Activity {

	private ListView mListView;

	private TextView tv_carSettingUiTitle;
	/**
	 * Rows in display order; each map holds a "name" string and an "icon" drawable id, both read
	 * back by MyAdapter.getView.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_menu_ui);

		tv_carSettingUiTitle = (TextView) this
				.findViewById(R.id.tv_carSettingUiTitle);
		tv_carSettingUiTitle.setText(OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x29"));

		// The fifth entry of OBDUiActivity.m_Al, cast to Double, sets the title's text attributes;
		// getView applies the same entry to every row title.
		OBDUtil.setTitleAttr((Double) OBDUiActivity.m_Al.get(4), tv_carSettingUiTitle);

		// init must run before the adapter is attached so getCount already sees both rows.
		init();

		mListView = (ListView) findViewById(R.id.lv_setting_menu);
		mListView.setAdapter(new MyAdapter());
		mListView.setOnItemClickListener(new MyLVOnItemClickListener());
	}

	/**
	 * Appends to items rather than replacing them, so each call adds two more rows.
	 */
	private void init() {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("name", OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xF4"));
		item.put("icon", R.drawable.reset);
		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("name", OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xEA"));
		item1.put("icon", R.drawable.closewindows);

		items.add(item);
		items.add(item1);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from the ListView is reused; a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				convertView = View.inflate(OBDSettingMeunActivity.this,
						R.layout.car_setting_ui_item, null);
			}
			Map<String, Object> item = items.get(position);
			ViewHold holder = new ViewHold();
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_car_setting_item_icon);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_car_setting_item_title);

			// The cast and toString rely on init having stored an Integer resource id under "icon"
			// and a non-null string under "name".
			holder.iv_icon.setImageResource((Integer) item.get("icon"));
			OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), holder.tv_title);
			holder.tv_title.setText(item.get("name").toString());

			return convertView;
		}

	}

	static class ViewHold {
		ImageView iv_icon;
		TextView tv_title;
	}

	class MyLVOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the row with the reset icon and position 1 the row with the
			// close-windows icon, as init adds them; any other position does nothing.
			if (position == 0) {
				Intent intent = new Intent(OBDSettingMeunActivity.this,
						ResetMenuActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent(OBDSettingMeunActivity.this,
						OneKeyCloseWindowActivity.class);
				startActivity(intent);
			}
		}

	}
}
