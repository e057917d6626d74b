/*
 * Connects to the vehicle unit at address 0x46A221 and reads its long coding. It shows one
 * checkbox for bit 6 of byte 20 of that coding, and on confirm writes the coding back with that
 * bit set or cleared. The connection and the coding each run on a background thread and report
 * back as numeric message codes to MyHanlder, which updates the progress dialog, list, loading
 * view and result dialogs on the UI thread. The threads share the diagnostic object and connection
 * flag in OBDUiActivity with the UI, plus the fields state, cb_one_key_close and isStop.
 */
package com.ralmezo.closewindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovel.vw_pl.R;
import com.ralmezo.Diag.CSystem;
import com.ralmezo.Diag.Canbus;
import com.ralmezo.Diag.Uds;
import com.ralmezo.Diag.VAG401;
import com.ralmezo.comm.Binary;
import com.ralmezo.file.CDataBase;
import com.ralmezo.util.OBDUtil;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * 一键关窗设置界面
 */
public class OneKeyCloseWindowActivity extends Activity implements View.OnClickListener {
	public static final int ENTER_SYSTEM_ERROR = 0;
	public static final int ENTER_SYSTEM_OK = 1;
	public static final int ENTERING = -1;

	/**
	 * Static so that the static getProgressDialog and the handler can restyle and dismiss the same
	 * dialog.
	 */
	public static ProgressDialog mDialog = null;

	public static TextView view = null;
	/**
	 * Text that getProgressDialog puts into the progress dialog; set at setup and replaced by
	 * message 0.
	 */
	public static String info = "";
	
	ListView mListView = null;

	String[] buf;
	String[] strMenuBuffer = null;
	byte[] dbFile = null;
	CDataBase db = null;
	
	/**
	 * Holds the checkbox last bound by the adapter or tapped in the list; the confirm worker reads
	 * its checked state to choose the bit value.
	 */
	private CheckBox cb_one_key_close;

	/**
	 * The builder and mAlertDialog are reused for every result dialog; each button listener
	 * dismisses through mAlertDialog, so it acts on the most recently created dialog.
	 */
	AlertDialog.Builder builder = null;

	ProgressDialog m_Dialog = null;

	Handler mainHandler = null;
	/**
	 * Message field written by both worker threads before posting to mainHandler.
	 */
	Message m;
	Message msg = null;
	AlertDialog mAlertDialog = null;
	EditText mEditText = null;

	/**
	 * Set by the back key; the worker threads check it between steps and return early once it is
	 * true.
	 */
	private boolean isStop = false;

	LinearLayout mLlItemList = null;
	ListView mLvItemList = null;
	private Button btn_one_key_close_confirm;
	private Button btn_one_key_close_back;
	private TextView tv_one_key_close_Description;
	TextView mTvNodeName = null;
	private LinearLayout ll_loading;

	
	/**
	 * Passed to ExitSystem when a failure or not-supported dialog is confirmed; it keeps its
	 * initial -1 in this class.
	 */
	int ecuID = -1;
	int param = -1;

	int menuID;
	int funcID, clickID;

	/**
	 * Bit 6 of byte 20 of the long coding, so 0 or 1; written by the connect worker before it
	 * posts message 4, and read by the adapter to check the box.
	 */
	private short state;
	
	/**
	 * 初始化ProgressDialog
	 */
	public void initProgressDialog() {
		// Created during onCreate on the UI thread, so handled messages run there and may touch
		// views; it must exist before the connect worker starts posting.
		mainHandler = new MyHanlder(getMainLooper()); // 记得定义handle 收到通知可以更新UI
		/* 当前模块显示的ID */
		String curId = "0xff,0x00,0x00,0x00,0x01,0x20";
		info = OBDUiActivity.db.SearchTextByID(curId);
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条的样式风格
		mDialog.setIndeterminate(false);// 设置进度条是否为不明确
		mDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
		mDialog.setCanceledOnTouchOutside(false);// 设置点击进度对话框外的区域对话框不消失
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

	}
	

	/**
	 * 设置ProgressDialog的提示文本样式
	 */
	public static void getProgressDialog(ProgressDialog progressDialog) {
		// Takes the dialog's built-in message TextView and styles it for up to three centred
		// lines, shortening long text in the middle before showing info.
		view = (TextView) progressDialog.findViewById(android.R.id.message);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setLines(3);
		view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		view.setText(info);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.one_key_close_window);

		// Order matters: initProgressDialog creates mainHandler and mDialog, which are used just
		// below and by the worker, and init binds mLvItemList before its listener is set.
		initProgressDialog();
		init();
		putRootToList();// 添加数据

		mDialog.setMessage(OBDUiActivity.Text.VehicleConnecting);
		mDialog.show();
		new Thread() {
			public void run() {
				Binary longCodBuf = null;
				// 连接车辆直接连接相关系统(只支持CANBUS,UDS,VAG401),不使用扫描系统的方式
				boolean result = InitCommon();
				// Connection failure posts 200, whose dialog finishes the activity.
				if (result == false) {
					m = mainHandler.obtainMessage();
					m.what = 200;
					mainHandler.sendMessage(m);
					super.run();
					return;
				}
				if (isStop)
					return;

				// In demo mode InitCommon creates no diagnostic object, so a CSystem is made here
				// before reading.
				if (OBDUiActivity.m_diag == null)
					OBDUiActivity.m_diag = new CSystem(OneKeyCloseWindowActivity.this);

				longCodBuf = new Binary();

				if (isStop)
					return;

				// The long coding is read only in demo mode or when the protocol type is 9;
				// otherwise longCodBuf stays an empty Binary and the check below reports not
				// supported.
				if (OBDUiActivity.demo || (OBDUiActivity.commbox._protocolDelegate.getProtocolType() == 9)) {
					longCodBuf = OBDUiActivity.m_diag.readLongCode();
				}

				if (isStop)
					return;

				// Only a 34-byte coding is accepted; null, empty or any other length posts 3,
				// whose dialog exits the system and finishes.
				if (longCodBuf == null || longCodBuf.length() == 0 || longCodBuf.length() != 34) {
					m = mainHandler.obtainMessage();
					m.what = 3;
					mainHandler.sendMessage(m);
					return;
				}
				
				// Extracts bit 6 of byte 20: 0x4A (74) shifted right by 6 gives 1, so state is 1;
				// 0x8A (138) gives 2, and masking with 1 drops bit 7 to give 0.
				state = longCodBuf.charAt(20);
				state = (short) ((state>>6)&1);
				// Message 4 attaches the adapter only now, so the checkbox is drawn from the
				// freshly read state.
				mainHandler.sendEmptyMessage(4);
			}; 
		}.start();

		mLvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						
						// Tapping anywhere on the row toggles its checkbox and points
						// cb_one_key_close at it.
						cb_one_key_close = (CheckBox) view.findViewById(R.id.cb_one_key_close);
						
						if (cb_one_key_close.isChecked()) {
							cb_one_key_close.setChecked(false);
						}else {
							cb_one_key_close.setChecked(true);
						}
					}
				});
		super.onCreate(savedInstanceState);
	}

	/**
	 * 加载试图
	 */
	public void init() {
		// ListView
		mLlItemList = (LinearLayout) findViewById(R.id.ll_item_list);
		mLvItemList = (ListView) findViewById(R.id.item_list);
		
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);

		// 确认
		btn_one_key_close_confirm = (Button) findViewById(R.id.btn_one_key_close_confirm);
		// 返回
		btn_one_key_close_back = (Button) findViewById(R.id.btn_one_key_close_back);
		
		// Each label here and in the adapter gets its text attributes from the fifth entry of
		// OBDUiActivity.m_Al.
		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), btn_one_key_close_confirm);
		// Button, description and title texts are looked up by id string in the shared dictionary
		// database.
		btn_one_key_close_confirm.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x13"));
		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), btn_one_key_close_back);
		btn_one_key_close_back.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x12"));
		
		btn_one_key_close_confirm.setOnClickListener(this);
		btn_one_key_close_back.setOnClickListener(this);
		
		// 顶部描述
		tv_one_key_close_Description = (TextView) findViewById(R.id.tv_one_key_close_Description);
		
		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv_one_key_close_Description);
		tv_one_key_close_Description.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x11"));
		
		mTvNodeName = (TextView) findViewById(R.id.node_name);
		mTvNodeName.setText(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xEA"));
		OBDUtil.setTitleAttr((Double) OBDUiActivity.m_Al.get(4),mTvNodeName);
		
		
	}

	/**
	 * 返回键被按下
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击了返回键
			System.out.println("************back11111**********");
			// Stops the worker threads at their next isStop check before the activity finishes.
			isStop = true;

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (OBDUiActivity.m_diag != null) {
			// Leaves the diagnostic session, clears the connected flag and broadcasts so listeners
			// refresh their connection display.
			OBDUiActivity.m_diag.ExitSystem(0);
		}
		OBDUiActivity.isConnectVehicle = false;
		updateFloating(this);
	}

	/**
	 * 获取当前页的标题
	 */
	private boolean putRootToList() {

		/* 从字典表中查找当前模块显示的ID */
		String curId = "0xff,0x00,0x00,0x00,0x01,0xEA";
		// A single entry, so the list shows exactly one row whose title is also the page title.
		strMenuBuffer = new String[1];
		strMenuBuffer[0] = OBDUiActivity.db.SearchTextByID(curId);

		return true;
	}

	/**
	 * 连接车辆
	 */
	private boolean InitCommon() {

		// Demo mode waits 2 seconds, marks the vehicle connected and returns true without talking
		// to any unit.
		if (OBDUiActivity.demo) {
			try {
				Thread.sleep(2000);
				OBDUiActivity.isConnectVehicle = true;
				updateFloating(this);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {

			/** ******************后台直接选择系统建立连接********************* */
			VAG401 vag401 = new VAG401(OneKeyCloseWindowActivity.this);
			if (OBDUiActivity.demo) { // 演示模式

				OBDUiActivity.m_diag = new CSystem(this);
				OBDUiActivity.m_diag.EnterSystem(0x46A221);
			} else {

				/* canbus */
				OBDUiActivity.m_diag = new Canbus(this);
				// Attempts go in order: CAN bus twice, then UDS once, then the VAG401 auto-entry
				// with mode 2 and then mode 9, with an isStop check between stages.
				if (OBDUiActivity.m_diag.EnterSystem(0x46A221) == false) {

					if (isStop) {
						return false;
					}

					if (OBDUiActivity.m_diag.EnterSystem(0x46A221) == false) {

						/* uds */
						OBDUiActivity.m_diag = new Uds(this);
						if (OBDUiActivity.m_diag.EnterSystem(0x46A221) == false) {
							if (isStop) {
								return false;
							}

							/* 401、601,7a0 */
							OBDUiActivity.m_diag = vag401.AutoEnterSystem(0x46A221, 2);

							/* kwp1281 */
							if (OBDUiActivity.m_diag == null) {
								OBDUiActivity.m_diag = vag401.AutoEnterSystem(0x46A221, 9);
							}

							// When every protocol fails, the connected flag is cleared and
							// broadcast before reporting failure.
							if (OBDUiActivity.m_diag == null) {
								OBDUiActivity.isConnectVehicle = false;
								updateFloating(this);
								return false;
							}

						}
					}
				}

				// A connection that succeeds after the back key is still reported as false to the
				// caller.
				if (isStop) {
					return false;
				}

				/* 最终为后台链接系统 */
				OBDUiActivity.isConnectVehicle = true;
				updateFloating(this);

			}

			/** ******************END********************* */

		}
		return true;
	}

	/**
	 * 发送连接系统广播通知主界面刷新
	 */
	public void updateFloating(Context mContext) {
		// Receivers registered for this action receive the updateFloating extra and can refresh
		// their display.
		Intent mIntent = new Intent("myServiceBroadcastReceiver");
		mIntent.putExtra("updateFloating", "updateFloating");
		mContext.sendBroadcast(mIntent);
	}

	/**
	 * 
	 * 处理handle发送过来的消息
	 * 
	 * 
	 */
	class MyHanlder extends Handler {

		public MyHanlder(Looper mainLooper) {

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Codes: 0 replaces the progress text with msg.obj; 2 communication failure; 4 coding
			// read, show list; 100 coding written; 200 vehicle connection failed; 300 execution
			// failed; 3 not supported. Codes 2, 200, 300 and 3 end the activity once confirmed,
			// and 300 and 3 also exit the diagnostic system.
			switch (msg.what) {
			case 0:
				info = (String) msg.obj;
				getProgressDialog(mDialog);
				break;
			case 2:// 通讯失败
				mDialog.dismiss();
				builder = new AlertDialog.Builder(OneKeyCloseWindowActivity.this);
				builder.setMessage(OBDUiActivity.Text.communicationFail);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
						finish();
					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;
			case 4:
				mDialog.dismiss();
				mLvItemList.setAdapter(new MyAdapter());
				break;
			case 100:
				// Hides the loading view that the confirm button shows while coding runs.
				ll_loading.setVisibility(View.INVISIBLE);
				mDialog.dismiss();
				builder = new AlertDialog.Builder(OneKeyCloseWindowActivity.this);
				builder.setMessage(OBDUiActivity.Text.ExecutionSucce);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;
			case 200:// 连接车辆失败
				ll_loading.setVisibility(View.INVISIBLE);
				mDialog.dismiss();
				builder = new AlertDialog.Builder(OneKeyCloseWindowActivity.this);
				builder.setMessage(OBDUiActivity.Text.ConnectVehicleFail);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
						finish();
					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;
			case 300:// 执行失败
				ll_loading.setVisibility(View.INVISIBLE);
				mDialog.dismiss();
				builder = new AlertDialog.Builder(OneKeyCloseWindowActivity.this);
				builder.setMessage(OBDUiActivity.Text.ExecutionFailed);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
						if (OBDUiActivity.m_diag != null) {
							OBDUiActivity.m_diag.ExitSystem(ecuID);
						}
						OBDUiActivity.isConnectVehicle = false;
						updateFloating(OneKeyCloseWindowActivity.this);
						finish();
					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;
			case 3:
				mDialog.dismiss();
				builder = new AlertDialog.Builder(OneKeyCloseWindowActivity.this);
				builder.setMessage(OBDUiActivity.Text.noSupport);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
						if (OBDUiActivity.m_diag != null) {
							OBDUiActivity.m_diag.ExitSystem(ecuID);
						}
						OBDUiActivity.isConnectVehicle = false;
						updateFloating(OneKeyCloseWindowActivity.this);
						finish();

					}
				});
				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;

			}

		}

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// strMenuBuffer is filled by putRootToList in onCreate before any adapter is attached,
			// so this is 1.
			return strMenuBuffer.length;
		}

		@Override
		public Object getItem(int position) {
			return strMenuBuffer[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(OneKeyCloseWindowActivity.this, R.layout.one_key_close_window_item, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.tv_one_key_close_title);
			OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv);
			tv.setText(strMenuBuffer[position]);
			
			// Binding also makes cb_one_key_close point to this row's checkbox, which is the one
			// the confirm worker reads.
			cb_one_key_close = (CheckBox) convertView.findViewById(R.id.cb_one_key_close);
			
				// state is only ever 0 or 1 after masking, so one of the two branches always
				// applies.
				if (state == 1) {
					cb_one_key_close.setChecked(true);
				} else if (state == 0) {
					cb_one_key_close.setChecked(false);
				}
			
			cb_one_key_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Keeps cb_one_key_close on whichever checkbox changed last.
					cb_one_key_close = (CheckBox) buttonView;
				}
			});
			return convertView;
		}
	}

	/******************************* 按钮点击事件 ***************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_one_key_close_confirm:
			// Stays visible until the handler receives a coding result.
			ll_loading.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					
					// The coding is read again here rather than reused from onCreate; only null is
					// rejected, with no length check.
					Binary longCodBuf = OBDUiActivity.m_diag.readLongCode();
					if (OBDUiActivity.demo) { //演示模式下延时2s

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// 读取长编码失败时按不支持处理
					if (longCodBuf == null) {
						m = mainHandler.obtainMessage();
						m.what = 3;
						mainHandler.sendMessage(m);
						return;
					}

						// Sets or clears bit 6 of byte 20: 0x0A with the box checked becomes 0x4A,
						// and 0x4A unchecked becomes 0x4A & 0xBF = 0x0A.
						if (cb_one_key_close.isChecked()) {
							longCodBuf.putAt(20, (short) (longCodBuf.charAt(20) | 0x40));
						} else {
							longCodBuf.putAt(20, (short) (longCodBuf.charAt(20) & 0xBF));
						}

					// Coding result 1 maps to 100 (success), -2 to 300, 0 to 200 and -1 to 3; any
					// other value posts nothing, so the loading view stays visible.
					int ret = OBDUiActivity.m_diag.Coding(longCodBuf);
					if (ret == 1) {
						m = mainHandler.obtainMessage();
						m.what = 100;
						mainHandler.sendMessage(m);
					} else if (ret == -2) {
						m = mainHandler.obtainMessage();
						m.what = 300;
						mainHandler.sendMessage(m);
					}else if(ret == 0){
						m = mainHandler.obtainMessage();
						m.what = 200;
						mainHandler.sendMessage(m);
					}else if(ret == -1){
						m = mainHandler.obtainMessage();
						m.what = 3;
						mainHandler.sendMessage(m);
					}
				};
			}.start();

			break;
		case R.id.btn_one_key_close_back:
			
			finish();
			break;
		default:
			break;
		}

	}

}
