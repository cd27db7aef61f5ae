/*
 * Pushes the user's body data and then the display units to a paired pedometer over Bluetooth LE
 * while a dialog-style screen is shown, and reports the outcome through the activity result.
 * Values arrive as intent extras, get defaults and range clamps, and are packed into fixed byte
 * orders. The bound BluetoothLeService connects to the saved MAC address. The services-discovered
 * broadcast sends the current order, and each six-byte acknowledgement either moves to the next
 * order or ends the screen. A ten-second delayed message, the back key and any failed
 * acknowledgement finish with FINISH_CLOSE; the units acknowledgement finishes with
 * RESULT_DATA_LOADED.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SendCode;
import cn.lbb.w00x.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SynBaseInfoActivity extends Activity {
	/**
	 * Result code set on failure, timeout or back key; it is public so the caller can compare
	 * against it.
	 */
	public static final int FINISH_CLOSE=1112;//没有联机上
	private static final int STOPSPLASH=0;
	private static final int SUCCESS=1111;//返回数据
	private static final String TAG="SynBaseInfoActivity";
	/**
	 * Delay in milliseconds before the delayed FINISH_CLOSE message ends the screen.
	 */
	private static final long TIME_PERIOD = 10 * 1000;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_baseinfo_view);
		setFinishOnTouchOutside(false);//禁止用户点dialog外部关闭activity
		sex=getIntent().getStringExtra("sex");//男或女
		String sheight=getIntent().getStringExtra("height");//身高
		// Only an empty string falls back to a default, while a missing extra reaches the parser
		// as null, so callers must pass every value. The height is truncated, so "175.9" becomes
		// 175.
		if ("".equals(sheight)) {
			sheight="170";
		}
		height=(int)Float.parseFloat(sheight);
		String sweight=getIntent().getStringExtra("weight");//体重(kg)
		Log.d(TAG, "<<==sweight11:"+sweight);
		if ("".equals(sweight)) {
			sweight="75";
		}
		// Weight is kept in hundredths of a kilogram ("72.6" becomes 7260), which is why the valid
		// range below is 2000 to 40000.
		weight=(int)(Float.parseFloat(sweight)*100);
		Log.d(TAG, "<<==sweight22:"+sweight);
		
		String syear=getIntent().getStringExtra("year");//年
		if ("".equals(syear)) {
			syear="1988";
		}
		year=Integer.parseInt(syear);
		
		String smonth=getIntent().getStringExtra("month");//月
		if ("".equals(smonth)) {
			smonth="1";
		}
		month=Integer.parseInt(smonth);
		
		String sday=getIntent().getStringExtra("day");//日
		if ("".equals(sday)) {
			sday="1";
		}
		day=Integer.parseInt(sday);
		
		// SetDisPlayUnit treats any non-zero value as kilometres, so the default 1 selects
		// kilometres.
		unit=getIntent().getIntExtra("unit", 1);//公里或者英里
		
		// This field is only logged in sendOrderToDevice; SetDisPlayUnit reads the preference
		// again into a local.
		time_format=(String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
		initView();
	}

	private int height;
	private int weight;
	private int year;
	private int month;
	private int day;
	private String sex;
	private String time_format;
	private int unit;
	private void initView() {
		mDeviceAddress = (String) ConfigHelper.getSharePref(
				SynBaseInfoActivity.this, "setting", "MAC_KEY", 1);
		Log.i(TAG, "mac="+mDeviceAddress);
		bindLeService();
		// Personal data (type 1) is the first order sent once services are discovered. Its success
		// acknowledgement sends the units (type 2), whose success acknowledgement finishes the screen.
		orderType = 1;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(TAG, ">>>>start:"+sdf.format(new Date()));
		// If the device has not acknowledged both orders within TIME_PERIOD, this message finishes
		// the screen with the failure code.
		mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);//10秒
	}

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private int orderType = 2;

	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy()-->");
		// mIsBind makes unbind and unregister run only after bindLeService has done both.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				// Calls close on the service before the reference is dropped.
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// 重连进来，不用再次同步时间
			BluetoothLeService.NeedSynTime = false;
			// The connection to the saved address starts here, but no order is sent until the
			// services-discovered broadcast arrives.
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "<<===>>onServiceDisconnected");
			// With the reference null, sendOrderToDevice sends nothing.
			mBluetoothLeService = null;
		}

	};
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				Log.d(TAG, "<<===>>STOPSPLASH");
				Intent i1 = new Intent();
				setResult(RESULT_DATA_LOADED, i1);
				finish();
				break;
			// The caller tells success (RESULT_DATA_LOADED) from failure (FINISH_CLOSE) by the result code.
			case SUCCESS:
				Intent i2 = new Intent();
				setResult(RESULT_DATA_LOADED, i2);
				finish();
				break;

			case FINISH_CLOSE:// 连接不能打开就关闭
				Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
				Intent i3 = new Intent();
				setResult(FINISH_CLOSE, i3);
				finish();
				break;
			}
		}
	};
	private static final int RESULT_DATA_LOADED = 333;
	private boolean mIsBind = false;

	/**
	 * Binding and receiver registration happen together so that onDestroy can undo both under the
	 * single mIsBind flag.
	 */
	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService
				.makeGattUpdateIntentFilter());
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// While SynBlueToothDataService.isInAutoSynMode is set, every broadcast is only logged
			// and ignored, so no reply is parsed here.
			if (SynBlueToothDataService.isInAutoSynMode) {
				Log.d(TAG, "In AutoSynMode.... exit...");
			} else {
				Logger.i(TAG, "BroadcastReceiver.action=" + action);
				if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
					// 连接成功时不做处理，等待服务发现
				} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
						.equals(action)) {
					Log.d(TAG, "<<===>>222222222222222222222222");
					Log.d(TAG, "<<===>>蓝牙断开");

				} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
						.equals(action)) {
					Log.d(TAG, "<<===>>333");
					Log.d(TAG, "====>>"+"BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
					// Sends whichever order orderType names. On first discovery that is 1; if
					// discovery repeats, the current step is sent again.
					sendOrderToDevice(orderType);
				} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
						.equals(action)) {
					final byte[] txvalue = intent
							.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(txvalue));
					parseBytesArray(txvalue);

				} else {
					// Any other action in the filter is also treated as carrying a reply in
					// EXTRA_DATA.
					final byte[] txvalue = intent
							.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(txvalue));
					parseBytesArray(txvalue);
				}
			}
		}

	};

	/**
	 * Matches a frame by length 6, the fixed header bytes and the trailing 0x8F. Byte 3 echoes
	 * byte 2 of the order being acknowledged (0x0C for personal data, 0x34 for units), and byte 4
	 * is zero on success. Any other frame is ignored.
	 */
	private void parseBytesArray(byte[] txvalue) {
		Log.d(TAG, "<<==>>进入解析数据");
		if (txvalue.length == 6 && txvalue[0] == 0X6E && txvalue[1] == 0X01
				&& txvalue[2] == 0X01 && txvalue[3] == 0X0C
				&& txvalue[5] == (byte) 0x8F) {// 发送个人数据指令
			// 成功还是失败
			if (txvalue[4] == 0) {
				Log.d(TAG, "<<==>>设置个人信息操作成功");
				// Advancing orderType makes a later services-discovered broadcast resend the units
				// step, not the personal data.
				orderType = 2;
				sendOrderToDevice(orderType);
			}else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}
		if (txvalue.length == 6 && txvalue[0] == 0X6E && txvalue[1] == 0X01
				&& txvalue[2] == 0X01 && txvalue[3] == 0X34
				&& txvalue[5] == (byte) 0x8F) {// 发送单位指令
			// 成功还是失败
			if (txvalue[4] == 0) {
				Log.d(TAG, "<<==>>设置单位操作成功");
				mHandler.sendEmptyMessage(SUCCESS);
			}else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}
	}
	
	private byte[] getSynPerSonData(){
		// Template order; bytes 3 to 10 are overwritten below, and the other bytes are sent as
		// they stand.
		byte[] data=new byte[]{0X6E,0X01,0X0C,0X00,0X07,(byte)0XBA,0X08,0X02,(byte)0XAA,0X58,0X1B,(byte)0X8F};
		try{
			Log.d(TAG, "<<==sex:"+sex);
			Log.d(TAG, "<<==height:"+height);
			Log.d(TAG, "<<==weight:"+weight);
			Log.d(TAG, "<<==year:"+year);
			Log.d(TAG, "<<==month:"+month);
			Log.d(TAG, "<<==day:"+day);
			// Only the string "0" gives 0; any other value, null included, gives 1.
			if ("0".equals(sex)) {
				data[3]=0;
			}else {
				data[3]=1;
			}
			// Out-of-range values are replaced and written back to the fields; for example, a
			// height of 300 becomes 170 and a weight of 1500 becomes 7500.
			if(height<50||height>280){
				height=170;
			}
			if(weight<2000||weight>40000){
				weight=7500;
			}
			// The year has only a lower bound, so any year from 1900 up is sent as given.
			if (year<1900) {
				year=2014;
			}
			if(month<1||month>12){
				month=1;
			}
			if (day<1||day>31) {
				day=1;
			}
			// The year and the weight each take two bytes, index 3 then index 2 of
			// NumberUtils.intToByteArray's result.
			data[4]=NumberUtils.intToByteArray(year)[3];
			data[5]=NumberUtils.intToByteArray(year)[2];

			data[6]=(byte)month;
			data[7]=(byte)day;
			// The byte cast keeps the low eight bits, so a height of 175 is sent as 0xAF.
			data[8]=(byte)height;
			data[9]=NumberUtils.intToByteArray(weight)[3];
			data[10]=NumberUtils.intToByteArray(weight)[2];
			Log.d(TAG, NumberUtils.binaryToHexString(data));
		}catch(Exception e){
			Log.d(TAG, "-----------Exception");
		}
		return data;
		
	}

	private byte[] SetDisPlayUnit() {
		boolean is_24H = false;// 是否是24小时格式 true为24小时格式 false为12小时格式
		boolean is_date_sensor = false;// 是否显示日期 true 为显示 false为不显示
		boolean isAddBattery = false;// 是否添加电池电量 true 为添加 false为不添加
		String time_format = (String) ConfigHelper.getSharePref(this, "setting",
				"time_format_key", 1);
		int mDateFormat = (Integer) ConfigHelper.getSharePref(PublicData.appContext, "setting",
				"DATE_TYPE_ITEM_KEY", 2);
		
		byte[] orderBytesDeviceUnit = null;
		boolean isKMDisplay = false;// 默认是英里

		if (unit != 0) {
			isKMDisplay = true; // 公里
		}

		// 只有L28才需要根据时间格式设置时间
		if (PublicData.mBindDeviceType.equals("L28")) {

			// A time format other than "12" or "24" leaves all three flags false.
			if ("12".equals(time_format)) {
				is_24H = false;
				is_date_sensor = false;
				isAddBattery = false;
			} else if ("24".equals(time_format)) {
				is_24H = true;
				is_date_sensor = false;
				isAddBattery = false;
			}
			orderBytesDeviceUnit = SendCode.getTimeorderBytesWithUnit(this, is_24H,// 时制
					is_date_sensor,// 日期
					isAddBattery,// 电池
					mDateFormat,// 日期格式
					isKMDisplay// 单位
					);
		} else {
			// This value encodes both unit and date format. Kilometres give 2 × mDateFormat and
			// miles give 2 × mDateFormat + 1, so miles with format 2 gives 5. Formats outside 0 to
			// 3 give 1 for miles and stay 0 for kilometres.
			int unit = 0;
			if (!isKMDisplay) {// 英里
				if (mDateFormat == 0) {
					unit = 1;
				} else if (mDateFormat == 1) {
					unit = 3;
				} else if (mDateFormat == 2) {
					unit = 5;
				} else if (mDateFormat == 3) {
					unit = 7;
				} else {
					unit = 1;
				}
			} else {// 公里
				if (mDateFormat == 0) {
					unit = 0;
				} else if (mDateFormat == 1) {
					unit = 2;
				} else if (mDateFormat == 2) {
					unit = 4;
				} else if (mDateFormat == 3) {
					unit = 6;
				}
			}

			orderBytesDeviceUnit = new byte[] { 0X6E, 0X01, 0X34, (byte) unit,
					(byte) 0X8F };
		}
		Log.d(TAG, "now set device Unit : data :"+NumberUtils.binaryToHexString(orderBytesDeviceUnit));

		return orderBytesDeviceUnit;
	}

	/**
	 * Builds order 1 or 2 and sends it only while the service reference is set. Otherwise the call
	 * does nothing, and the pending timeout later closes the screen.
	 */
	private void sendOrderToDevice(int type) {
		byte[] order = null;
		Log.d(TAG, "<<==time_format:"+time_format);
		Log.d(TAG, "<<==unit:"+unit);
		if (mBluetoothLeService != null) {
			switch (type) {
			case 1:// 设置个人信息
				order = getSynPerSonData();
				break;
			case 2:// 设置单位
				order = SetDisPlayUnit();
				break;
			}
			mBluetoothLeService.sendDataToPedometer(order);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(order));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		
	    if (keyCode == KeyEvent.KEYCODE_BACK)  
	    { 
	    	Log.d(TAG, "<<=>>KEYCODE_BACK");
	    	// Back takes the same FINISH_CLOSE path as a failure, and returning true consumes the
	    	// key so the default back handling does not run.
	    	mHandler.sendEmptyMessage(FINISH_CLOSE);
	    	return true;
	    } 
	    else  
	    { 
	    	return super.onKeyDown(keyCode, event);  
	    } 
	}
}
