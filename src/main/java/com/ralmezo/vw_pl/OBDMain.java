/*
 * Serves as the activation and launcher screen. onCreate first sets the language in
 * OBDUiActivity's static fields, then loads the text database from a raw resource, and only then
 * builds the views, restoring any saved serial. Pressing the activate button starts the Activate
 * worker thread, which sends the serial and vehicle name to MobileService as JSON and saves the
 * serial if the server accepts it. The thread reports only through messages to MyHanlder, which
 * runs on the main thread and shows or closes the progress dialog and alerts. The two tiles open
 * either a class in another package or OBDUiActivity.
 */
package com.ralmezo.vw_pl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivovel.vw_pl.R;
import com.ralmezo.file.CDataBase;
import com.ralmezo.file.CodePage;
import com.ralmezo.file.StringTextLib;
import com.ralmezo.network.MobileService;
import com.ralmezo.network.OBDMD5Tool;
import com.ralmezo.util.OBDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主集合
 */
public class OBDMain extends Activity implements View.OnClickListener
{
	/**
	 * 输入框
	 */
	private EditText et_main_active_number;

	private Button btn_active_SN;
	private LinearLayout ll_main_OBD2, ll_main_VW;

	private ImageView iv_main_vw;

	private TextView tv_main_sn, tv_main_vw, tv_main_obd2;

	/**
	 * 保存已经输入的序列号
	 */
	private SharedPreferences sp;

	/**
	 * 序列号提示框
	 */

	AlertDialog.Builder builder = null;
	AlertDialog mAlertDialog = null;

	/**
	 * Message that Activate and check_iOBD2 both assign; each send puts a new Message here first,
	 * because a Message that has been sent must not be sent again.
	 */
	private Message msg;

	private ProgressDialog mDialog;

	// 设置该手机绑定的序列号
	private String sn;

	/**
	 * Handler that carries worker-thread results to the UI; it is created in initProgressDialog.
	 */
	Handler mainHandler = null;

	/**
	 * 共享变量
	 */
	public static byte ConnectMode = 0;

	public static StringTextLib Text;

	/**
	 * Latest progress text, shared with getProgressDialog and updated by message 0.
	 */
	public static String info = "";

	public static TextView view = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// init must run before initView, because initView reads the database strings and the
		// preferences that init sets up.
		init();
		initView();
		tv_main_sn.bringToFront();
	}
	
	
	/**
	 * Runs before initDataBase, because initDataBase reads OBDUiActivity.language.
	 */
	public void initLanguage()
	{

		//添加语言初始化
		OBDUiActivity.language = "PL";
	
		OBDUiActivity.cp = new CodePage();
	}

	/**
	 * 打开语言库文件
	 * 
	 * @return
	 */
	public boolean initDataBase()
	{
		InputStream fis;
		if (OBDUiActivity.language.equals("CN"))
		{
			fis = this.getResources().openRawResource(R.raw.pl_vw);
		} else
		{
			fis = this.getResources().openRawResource(R.raw.pl_vw);
		}
		byte[] DataBuffer;
		try
		{
			// Sizes the buffer with available() and fills it with a single read, so the whole raw
			// resource becomes the CDataBase input; any IOException returns false, and the stream
			// is closed in every case.
			int cnt = fis.available();
			DataBuffer = new byte[cnt];
			fis.read(DataBuffer);
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			try
			{
				fis.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Shared through a static field, so OBDUiActivity and every text lookup in this class
		// depend on this having run.
		OBDUiActivity.db = new CDataBase(DataBuffer);
		return true;
	}

	public void initProgressDialog()
	{
		// 初始化进度条
		mainHandler = new MyHanlder(this.getMainLooper());
		info = OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x20");
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 初始化值
	 */
	private void init()
	{
		// 初始化数据库
		initLanguage();
		// Must come before initProgressDialog and initView, since both look up text by ID in
		// OBDUiActivity.db.
		initDataBase();

		// 初始化进度条
		initProgressDialog();
		OBDUiActivity.demo = false;  //关闭demo模式

		Text = new StringTextLib(this);
		// Screen parameters are stored for later use; initView reads the Double at index 4 of this
		// list to set text attributes.
		OBDUiActivity.m_Al = OBDUtil.getmScreenParameters(this);
		// 初始化序列号到本地
		sp = getSharedPreferences("iobd2", Context.MODE_PRIVATE);

	}

	/**
	 * 初始化所有的视图
	 */
	private void initView()
	{

		btn_active_SN = (Button) findViewById(R.id.btn_active_SN);
		ll_main_OBD2 = (LinearLayout) findViewById(R.id.ll_main_OBD2);
		ll_main_VW = (LinearLayout) findViewById(R.id.ll_main_VW);

		tv_main_sn = (TextView) findViewById(R.id.tv_main_sn);
		tv_main_vw = (TextView) findViewById(R.id.tv_main_vw);
		tv_main_obd2 = (TextView) findViewById(R.id.tv_main_obd2);

		iv_main_vw = (ImageView) findViewById(R.id.iv_main_vw);
		et_main_active_number = (EditText) findViewById(R.id.et_main_active_number);

		// 初始化设置输入音圈的内容
		et_main_active_number.setHint(OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x02"));

		// An empty default means "never activated"; a saved serial fills the field, turns it grey
		// and sets the VW icon.
		String savedSN = sp.getString("SN", "");
		if (!savedSN.equals(""))
		{
			et_main_active_number.setText(savedSN);
			iv_main_vw.setImageResource(R.drawable.vw);
			et_main_active_number.setTextColor(Color.GRAY);
		}

		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), btn_active_SN);
		btn_active_SN.setText(OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0x01"));

		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv_main_vw);
		OBDUtil.setTextAttr((Double) OBDUiActivity.m_Al.get(4), tv_main_obd2);
		tv_main_obd2.setText("OBD2");
		tv_main_vw.setText("VW");
		
		btn_active_SN.setOnClickListener(this);
		ll_main_OBD2.setOnClickListener(this);
		ll_main_VW.setOnClickListener(this);
	}

	/**
	 * Routes the three clickable views; any other view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_active_SN:
			
			
			String s = et_main_active_number.getText().toString();
			String regEx = "iVAG-\\d{5}";
			Pattern pat = Pattern.compile(regEx);
			Matcher matcher = pat.matcher(s);
			// find() accepts the pattern anywhere in the text, so "xiVAG-12345y" passes, and any
			// 24-character string also passes; otherwise a database message is shown as a toast.
			if(matcher.find()||(s.length()==24)){
				//激活线程
				
				new Activate().start();
			}else{
				Toast.makeText(OBDMain.this,
						OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xDD"),
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.ll_main_OBD2:{// 进入OBD2模式，判断有无iOBD2
			// The target class is named in another package; if it cannot be started, the catch
			// offers a dialog whose positive button opens a download link in the browser.
			try{
			    Intent mIntent = new Intent();
			    mIntent.setClassName("com.ralmezo.ui", "com.ralmezo.ui.OBDUiActivity");
			    
			    startActivity(mIntent);			    
			}
			catch(Exception e){ 
				AlertDialog.Builder builder = new AlertDialog.Builder(OBDMain.this);
				builder.setMessage(OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xDC"));
				builder.setNegativeButton(
						OBDMain.Text.cancle,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{ 
							} 
						 }) ;
				builder.setPositiveButton(
						OBDMain.Text.yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								//下载程序
								Intent web = new Intent("android.intent.action.VIEW",
								Uri.parse("http://vendor.example/download/iOBD2.apk"));
								
								OBDMain.this.startActivity(web);
							} 
						 }) ;
				builder.create().show();
			}
			break;}
		case R.id.ll_main_VW:
			Intent intent = new Intent(this, OBDUiActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public int check_iOBD2(String sn, String VehicleName)
	{
		// Computes stringToMD5 of the serial followed by the vehicle name, for example
		// "iVAG-12345vw"; it is saved as localSN only on success.
		String local_sn = OBDMD5Tool.stringToMD5(sn + VehicleName);
		// Shows the progress dialog with a database message before the network call.
		msg = new Message();
		msg.what = 0;
		msg.obj = OBDUiActivity.db
				.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE2");
		mainHandler.sendMessage(msg);
		// 向服务器发送序列号和车型
		JSONObject mJsonObject = new JSONObject();

		try
		{
			// Request body:
			// {"type":"androidSNUpload","info":{"androidSN":sn,"androidVerCar":VehicleName}}.
			mJsonObject.put("type", "androidSNUpload");
			JSONObject mJsonObject2 = new JSONObject();
			mJsonObject2.put("androidSN", sn);
			mJsonObject2.put("androidVerCar", VehicleName);
			mJsonObject.put("info", mJsonObject2);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
			return 0;
		}

		String request = mJsonObject.toString();

		// Return codes are 0 when the JSON cannot be built or the server does not return "1", 1
		// when activation succeeds, and -1 when the request or parsing throws.
		int rcode = 0;
		try
		{
			// 收到服务器的反馈结果

			String response = MobileService.getServerResponse(OBDMain.this,
					request);

			JSONObject mParseJson = new JSONObject(response);
			String error = (String) mParseJson.get("error");
			String mreturn = null;
			
			if (error.equals("0"))
			{
				String type = (String) mParseJson.get("type");
				mreturn = (String) mParseJson.get("return");
			}

			// Success requires error "0" and return "1"; the serial is then written with commit(),
			// which saves synchronously on this worker thread.
			if (mreturn.equals("1"))
			{
				// 将注册序列号保存到本地
				SharedPreferences.Editor mEditor = sp.edit();
				mEditor.putString("SN", sn);
				mEditor.putString("localSN",local_sn);
				mEditor.commit();
				
				// 0x03 is 3, so MyHanlder sets the VW icon on the main thread.
				mainHandler.sendEmptyMessage(0x03);// 更新图标

				rcode = 1;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			rcode = -1;
		}
		return rcode;
	}

	/**
	 * Finds the message TextView of the given dialog and formats it as three lines, centred
	 * vertically, with long text shortened in the middle; it then shows the shared info text.
	 */
	public static void getProgressDialog(ProgressDialog progressDialog)
	{
		view = (TextView) progressDialog.findViewById(android.R.id.message);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setLines(3);
		view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		view.setText(info);
	}

	class MyHanlder extends Handler
	{

		/**
		 * The looper argument is not passed on; the implicit super() binds to the looper of the
		 * calling thread.
		 */
		public MyHanlder(Looper mainLooper)
		{

		}

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// 0 updates and shows the progress dialog, 1 closes it, 3 sets the activated icon, and
			// 10 shows a plain alert with msg.obj as its text.
			case 0:
				info = (String) msg.obj;
				mDialog.setMessage(info);
				mDialog.show();
				break;
			case 1:
				mDialog.dismiss();
				break;
			case 3:
				iv_main_vw.setImageResource(R.drawable.vw);
				break;
			case 10:
				builder = new AlertDialog.Builder(OBDMain.this);
				builder.setMessage((String) msg.obj);
				builder.setPositiveButton(Text.yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// 关闭dialog的代码
								mAlertDialog.dismiss();
							}
						});

				mAlertDialog = builder.create();
				mAlertDialog.setCancelable(false);
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();
				break;
			// Shows the serial with a copy button. It stores the serial in sn so that the button
			// copies that value to the clipboard.
			case 11:
				builder = new AlertDialog.Builder(OBDMain.this);
				builder.setMessage("SN: "+ msg.obj + "\n"
						+ OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE1"));

				sn = (String) msg.obj;
				builder.setPositiveButton(
						OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE3"),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// 实现复制到剪切板的功能
								ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

								System.out.println("sn=" + sn);
								cmb.setText(sn);
								mAlertDialog.dismiss();
							}

						});
						
				builder.setNegativeButton(
						OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE4"),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{ 
								mAlertDialog.dismiss();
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

	class Activate extends Thread
	{

		public void run()
		{

			// Reads the text field and does all the network work off the main thread; each UI
			// change is sent to mainHandler.
			msg = new Message();
			msg.what = 0;
			msg.obj = "Loading...";// 提醒用户正在激活
			mainHandler.sendMessage(msg);

			sn = et_main_active_number.getText().toString();
			// 0=失败 1=成功 -1=无网络
			int CheckRet = check_iOBD2(sn, "vw");
			
			// Each branch sends 1 before 10, and the handler processes messages in order, so the
			// progress dialog closes before the result alert opens.
			if(CheckRet == 0){
				msg = new Message();
				msg.what = 1;
				mainHandler.sendMessage(msg);
				
				//激活码错误！
				msg = new Message();
				msg.what = 10;
				msg.obj ="SN: "+sn+"\n"+ OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE1");
				mainHandler.sendMessage(msg);
			}else if(CheckRet == -1)
			{
				msg = new Message();
				msg.what = 1;
				mainHandler.sendMessage(msg);
				
				//无网络
				msg = new Message();
				msg.what = 10;
				msg.obj = OBDUiActivity.db.SearchTextByID("0xff,0x00,0x00,0x00,0x01,0xE0");
				mainHandler.sendMessage(msg);
			}else
			{
				msg = new Message();
				msg.what = 1;
				mainHandler.sendMessage(msg);
				
				//激活成功
				msg = new Message();
				msg.what = 10;
				msg.obj ="Activation Successful!";
				mainHandler.sendMessage(msg);
			}
			

		}

	}

	class ActiveNumberTextChang implements TextWatcher
	{

		/*
		 * 输入框里的文本变化后的回调
		 * 
		 * @see
		 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s)
		{

		}

		/*
		 * 输入框里字符的数量变化之前，回调beforeTextChanged,在输入框的内容改变之前调用
		 * 
		 * @see
		 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
		 * int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		/*
		 * 户在输入框里输入或删除字符时，回调onTextChanged方法
		 * 
		 * @see
		 * android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
		 * int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{

			String regEx = "iVAG-\\d{5}";
			Pattern pat = Pattern.compile(regEx);
			Matcher matcher = pat.matcher(s);
			// matches() needs the whole text to be exactly "iVAG-" plus five digits, for example
			// "iVAG-12345"; anything else disables the activate button.
			if (matcher.matches())
			{
				btn_active_SN.setEnabled(true);
			} else
			{
				btn_active_SN.setEnabled(false);
			}
		}

	}

	/**
	 * 监听手机的后退键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens an exit confirmation; returning true consumes the key so the activity
		// finishes only when the confirm button is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK)// 点击的是BACK键是弹出对话框
		{
			final AlertDialog aDialog = new AlertDialog.Builder(
					OBDMain.this).create();
			aDialog.setTitle(Text.prompt);
			aDialog.setIcon(R.drawable.prompt);
			aDialog.setMessage(Text.mExit);
			aDialog.setButton(Text.countersign,
					new AlertDialog.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							OBDMain.this.finish();
						}

					});
			aDialog.setButton2(Text.cancle, new AlertDialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					aDialog.dismiss();
				}
			});
			aDialog.show();
			return true;
		}// end if
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
