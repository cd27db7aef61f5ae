/*
 * Lets the user pick step, distance, calorie and sleep goals on wheel popups and pushes them to a
 * pedometer over Bluetooth LE and to a server. Goals load from shared preferences into the text
 * views. Confirming a save connects to the stored device address, then a broadcast-driven
 * handshake sends the steps, calories and distance frames in turn, each after the device
 * acknowledges the previous one. After the distance acknowledgement, the main-thread handler
 * stores the shown values and a worker thread uploads them. The sleep goal skips Bluetooth and
 * goes to the server only, and a 20-second delayed message reports failure if no result arrives
 * first.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;

import java.util.List;
import java.util.Map;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * A support-library Fragment that binds the Bluetooth LE service in onResume and releases it in
 * onPause, so every sync must finish while the page is in the foreground.
 */
public class TabGoalsActivity extends Fragment {

	/**
	 * Cached so that onCreateView inflates and wires the layout only once per fragment instance;
	 * later calls return the same view.
	 */
	private View rootView;
	private TextView tv_goal_bar_step_val;
	private TextView tv_goal_bar_distance_val;
	private TextView tv_goal_bar_calories_val;
	private TextView tv_goal_bar_sleep_val;
	
	private RelativeLayout rl_step;
	private RelativeLayout rl_distance;
	private RelativeLayout rl_calories;
	private RelativeLayout rl_sleep;
	
	/**
	 * Wheel labels where index i holds the value (i+1) times the step, so an index and a stored
	 * goal convert with a single division.
	 */
	private String[] arrStep;
	private String[] arrDistance;
	private String[] arrMinutes;
	private String[] arrCalories;
	private String[] arrSleep;
	
	/**
	 * Indexes into the label arrays for the committed choice of each wheel; boxed, so they are
	 * unboxed wherever they index an array.
	 */
	private Integer current_step_item;
	private Integer current_distance_item;
	private Integer current_calories_item;
	private Integer current_sleep_item;
	
	private SelectWheelPopupWindow2 wheelWindowStep;
	private SelectWheelPopupWindow2 wheelWindowDistance;
	private SelectWheelPopupWindow2 wheelWindowCalories;
	private SelectWheelPopupWindow2 wheelWindowSleep;
	
	private TextView tv_save;
	
	/**
	 * Goal values shown after loading; each falls back to a default when the preference is zero or
	 * negative.
	 */
	private int targetSteps;
	private int targetDistance;
	private int targetCalories;
	private int targetSleep;
	
	private TextView dis_unit;
	private String hUnit;
	
	private static final String TAG = "TabGoalsActivity";
	private static final int REQUEST_ENABLE_BT = 5111;
	/**
	 * Cleared while the system Bluetooth-enable screen is up, so the onResume that follows doesn't
	 * reload stored goals over values picked but not yet synced.
	 */
	private boolean CanReLoadData = true;
	/**
	 * True only between a confirmed sync and onPause; the GATT receiver ignores every broadcast
	 * while it is false.
	 */
	private boolean Needresponse = false;
	private int reCount = 0;
	/**
	 * Stage of the handshake: 0 steps, 1 calories, 2 distance; parseBytesArray advances it one
	 * step per acknowledgement.
	 */
	private int orderType = 0;
	/**
	 * Set when this screen asks for a connection and cleared on the first services-discovered
	 * broadcast, so the command sequence starts once per connect.
	 */
	private boolean needConnect = false;
	private boolean mIsBind = false;
	private static final long MAXSYNTIME = 20*1000;
	private String mDeviceAddress; // 连接设备MAC地址 
	private ProgressDialog mProgressDialog = null;
	AlertDialog.Builder builder = null;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Set once a success or failure has been handled (and on resume), which makes a pending
	 * timeout message do nothing.
	 */
	private boolean AlreadyReturn = false;
	private final int SYNGOAL_TIMEOUT = 5601;	
	private final int SYNGOAL_SUCCESS = 5602;
	private final int SYNGOAL_FAIL = 5603;
	private final int SYNSLEEPGOAL_SUCCESS = 5608;
	private boolean IsSynsuccessed = false;
	/**
	 * Produces the tag written into each timeout message; RandCode keeps the tag of the latest
	 * sync.
	 */
	private Random rand =new Random(25);
	private int RandCode = 0;
	List<Map<String, Object>> list = null;
	private HttpUtil mHttpUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates; onResume handles reloading on later visits.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.goals_view, container, false);
			initView();
			/* 连接服务器工具类 */
			mHttpUtil = new HttpUtil(getActivity());
		}
		return rootView;
	}
	
	private void initView() {
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText(R.string.goals_title);
		String str = getString(R.string.goals_title);
		// Shows the title with its first letter upper-cased and the rest lower-cased, e.g. "GOALS"
		// becomes "Goals"; substring(0, 1) needs a non-empty string.
		title.setText(str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase());
		
		dis_unit =(TextView) rootView.findViewById(R.id.dis_unit);
		hUnit = (String) ConfigHelper.getSharePref(PublicData.appContext, "setting", "heightunit", 1);
		// Height unit "0" labels distance in the feet/miles unit; any other value, including a
		// missing one, shows km, matching the conversion in sendOrderToDevice.
		if ("0".equals(hUnit)) {
			dis_unit.setText(getResources().getString(R.string.feetmiles));
		} else {
			dis_unit.setText(getResources().getString(R.string.km));
		}
		
		rl_step = (RelativeLayout) rootView.findViewById(R.id.rl_step);
		rl_distance = (RelativeLayout) rootView.findViewById(R.id.rl_distance);
		rl_calories = (RelativeLayout) rootView.findViewById(R.id.rl_calories);
		rl_sleep = (RelativeLayout) rootView.findViewById(R.id.rl_sleep);
		tv_goal_bar_step_val = (TextView) rootView.findViewById(R.id.goal_bar_step_val);
		tv_goal_bar_distance_val = (TextView) rootView.findViewById(R.id.goal_bar_distance_val);
		tv_goal_bar_calories_val = (TextView) rootView.findViewById(R.id.goal_bar_calories_val);
		tv_goal_bar_sleep_val = (TextView) rootView.findViewById(R.id.goal_bar_sleep_val);
		
		tv_save =  (TextView) rootView.findViewById(R.id.tv_save);
		// Longer translations of the save label (five or more characters) are shrunk to 15 so they
		// fit.
		if(tv_save.getText().toString().length()>=5){
			tv_save.setTextSize(15);
		}

		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save button skips the wheels and confirms a sync of whatever the four rows
				// currently show.
				SynClick.onClick(null);
			}
		});
		
		rl_step.setOnClickListener(clickListener);
		rl_distance.setOnClickListener(clickListener);
		rl_calories.setOnClickListener(clickListener);
		rl_sleep.setOnClickListener(clickListener);
		
		// ReadGoalData sets only indexes and text, so it can run before the label arrays below are
		// built.
		ReadGoalData();
		
		int i = 0;
		// Steps 1000 to 100000 in steps of 1000.
		arrStep = new String[100];
		int step = 1000;
		for (i = 0; i < arrStep.length; i++) {
			arrStep[i] = "" + (step * i + step);
		}
		// Distance 1 to 500 in the unit shown by dis_unit.
		arrDistance = new String[500];
		int distance = 1;
		for (i = 0; i < arrDistance.length; i++) {
			arrDistance[i] = "" + (distance * i + distance);
		}
		arrMinutes = new String[34];
		int minutes = 15;
		for (i = 0; i < arrMinutes.length; i++) {
			arrMinutes[i] = "" + (minutes * i + minutes);
		}
		// Calories 50 to 5000 in steps of 50.
		arrCalories = new String[100];
		int calories = 50;
		for (i = 0; i < arrCalories.length; i++) {
			arrCalories[i] = "" + (calories * i + calories);
		}
		
		// Sleep 1 to 24 hours.
		arrSleep = new String[24];
		int sleep = 1;
		for (i = 0; i < arrSleep.length; i++) {
			arrSleep[i] = "" + (sleep * i + sleep);
		}
	}
	
	
	/**
	 * Turns each stored goal into its text and wheel index by inverting the label formula: 7500
	 * steps gives 7500/1000-1 = 6, i.e. "7000", while the text still shows 7500; 350 calories
	 * gives 6; a stored 500 steps gives -1 and is clamped to 0; a stored value of 0 or less uses
	 * the default and its index (7000 steps at 6, 5 distance at 4, 350 calories at 6, 8 sleep at
	 * 7).
	 */
	private void ReadGoalData()
	{
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
		if( total_step > 0 )
		{
			targetSteps = total_step;
			current_step_item = (total_step / 1000) - 1;
			if( current_step_item<0 )
				current_step_item = 0;
		}
		else
		{
			current_step_item = 6;
		}
		
		targetDistance = 5;
		int shpDistance = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_distance_key", 2);
		if( shpDistance>0 )
		{
			targetDistance = shpDistance;
			current_distance_item = shpDistance - 1;
			if( current_distance_item<0 )
				current_distance_item = 0;
		}
		else
		{
			current_distance_item = 4;
		}
		
		targetCalories = 350;
		int shpCalories = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_calories_key", 2);
		if( shpCalories>0 )
		{
			targetCalories = shpCalories;
			current_calories_item = (shpCalories / 50) - 1;
			if( current_calories_item<0 )
				current_calories_item = 0;
		}
		else
		{
			current_calories_item = 6;
		}
				
		targetSleep = 8;
		int shpSleep = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
		if( shpSleep>0 )
		{
			targetSleep = shpSleep;
			current_sleep_item = shpSleep - 1;
			if( current_sleep_item<0 )
				current_sleep_item = 0;
		}
		else
		{
			current_sleep_item = 7;
		}
		
		tv_goal_bar_step_val.setText(targetSteps + "");
		tv_goal_bar_distance_val.setText(targetDistance + "");
		tv_goal_bar_calories_val.setText(targetCalories + "");
		tv_goal_bar_sleep_val.setText(targetSleep + "");
		
	}

	/**
	 * Paired with the unbind and unregister in onPause; mIsBind is set first so the handler
	 * accepts messages as soon as the page is active.
	 */
	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The service arrives asynchronously; until then mBluetoothLeService is null and
			// connect and send calls are skipped.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "SERVICE DISCONNECT...");
		}
	};

	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from the shared service are ignored unless this screen started a sync and
			// the automatic sync service is idle, so other syncs can't drive this handshake.
			if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// 连接成功
				Log.d(TAG, "Connected......................");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// 连接断开，最多重连两次
				Log.d(TAG, "DisConnected......................");
				// Reconnects only while reCount stays below 3, so at most two retries per sync
				// (connectBluetooth resets it).
				if(mBluetoothLeService != null && Needresponse){
					reCount++;
					if(reCount < 3){
						Log.d(TAG, "ReConnected......................");
						needConnect = true;
						mBluetoothLeService.connect(mDeviceAddress);
					}
				}
			}else if(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){
				// 发现服务
				Log.d(TAG, "DISCOVERD......................");
				// A reconnect sets needConnect again, so after a dropped link the sequence
				// restarts from the steps frame.
				if(needConnect){
					needConnect = false;
					// 连接OK后 先发命令...依次 ...
					orderType = 0;
					sendOrderToDevice(orderType);

				}
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {// 接受到可用的gatt特性指令
				// 接受到的数据
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				Logger.e(TAG, " 设置目标获取到的数据" + NumberUtils.bytes2HexString(data)+ "ordertype:"+orderType);
				// 解析数据
				parseBytesArray(data);
			}
		}// onReceive
	};

	/**
	 * Receives results from the receiver and worker threads and runs them on the thread that
	 * created the fragment; all messages are dropped once onPause has unbound.
	 */
	private Handler mHandler = new Handler() {// 处理信息的Handler
		public void handleMessage(Message msg) {
			if (!mIsBind) {return;}
			Log.d(TAG, "MSG is " + msg.what);
			switch (msg.what) {
			case SYNGOAL_TIMEOUT:
				// Each sync posts a timeout with a fresh RandCode, so an older delayed timeout
				// whose tag no longer matches is ignored.
				if (RandCode == msg.arg2) {
					if (!AlreadyReturn && !IsSynsuccessed) {
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						IsSynsuccessed = false;
						CloseProgressDiag();
						AlertUtils.AlertTip(getActivity(),
								getString(R.string.tips),
								getString(R.string.setting_failed),
								getString(android.R.string.yes));
					}
				}
				break;
			case SYNGOAL_SUCCESS:
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();
				}
				AlreadyReturn = true;
				IsSynsuccessed = true;
				// Saves what the text views show; the wheels write values from the label arrays,
				// and ReadGoalData writes the stored ones, so each text parses as an integer.
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_steps_key",
						Integer.valueOf(tv_goal_bar_step_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_distance_key",
						Integer.valueOf(tv_goal_bar_distance_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_calories_key",
						Integer.valueOf(tv_goal_bar_calories_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_sleep_key",
						Integer.valueOf(tv_goal_bar_sleep_val.getText().toString()));
				// Active minutes have no wheel and are always stored as 1.
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_active_minutes_key", 1);
				CloseProgressDiag();
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.tips),
						getString(R.string.success),
						getString(android.R.string.yes));
				break;
			case SYNGOAL_FAIL:
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();
				}
				AlreadyReturn = true;
				IsSynsuccessed = false;
				CloseProgressDiag();
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.tips),
						getString(R.string.setting_failed),
						getString(android.R.string.yes));
				break;
			// Sleep success comes from the server path, which never connected, so no Bluetooth
			// connection is closed here and only the sleep key is stored.
			case SYNSLEEPGOAL_SUCCESS:
				AlreadyReturn = true;
				IsSynsuccessed = true;
				ConfigHelper.setSharePref(getActivity(), "setting", "total_target_sleep_key",
						Integer.valueOf(arrSleep[current_sleep_item]));
				CloseProgressDiag();
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.tips),
						getString(R.string.success),
						getString(android.R.string.yes));
				break;
			default:
				break;
			}
		}
	};

	// 同步确认提示
	private View.OnClickListener SynClick = new View.OnClickListener() {
		// Confirmation shared by the save button and the step, distance and calorie wheels; only
		// position 0, the single "yes" entry, goes on to sync.
		public void onClick(View view) {
			AlertView alertView = new AlertView( getString(R.string.tips),
					getResources().getString(R.string.synPedometer), getString(android.R.string.no), new String[]{getString(android.R.string.yes)},
					null, getActivity(), AlertView.Style.Alert, new OnItemClickListener(){
				@Override
				public void onItemClick(Object o,int position){
					Log.w(TAG,"position="+position);
					if(position==0){
						// Re-reads whether a pedometer is bound before any Bluetooth work; if none
						// is, the confirmation does nothing.
						PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
						if(PublicData.BindingPedometer)
						{
							// Set before any connection attempt so the receiver acts on the
							// broadcasts that follow.
							Needresponse = true;
							// 检查系统设置中的蓝牙是否打开....
							final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
							if (mBluetoothAdapter == null) {
								Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
							}else if (!mBluetoothAdapter.isEnabled()) {//如果蓝牙没有开启
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								// After the enable request returns, no sync is started from
								// onActivityResult; the user saves again to sync.
								CanReLoadData = false;
								startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
							} else {
								// connect the bluetooth
								orderType = 0;
								// Restarts the handshake at the steps frame.
								connectBluetooth();
							}
						}
					}
				}
			}).setCancelable(true).setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(Object o) {
					Log.w(TAG,"onDismiss=onDismiss");
				}
			});
			alertView.show();
		}
	};

	/**
	 * 蓝牙连接
	 */
	private void connectBluetooth() {
		//弹框
		ShowProgressDiag();
		// Shows the progress dialog on the caller's thread, then resets the sync flags, connects
		// and schedules the timeout on a worker thread.
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					IsSynsuccessed = false;
					AlreadyReturn = false;
					needConnect = true;
					// Resets the reconnect budget for this sync.
					reCount = 0;
					// 连接 - 连接状态在 mGattUpdateReceiver 中回调
					mDeviceAddress = (String) ConfigHelper.getSharePref(
							getActivity(), "setting",
							"MAC_KEY", 1);
					Log.d(TAG,"maddr is :"+mDeviceAddress);
					// Before the service connection is up there is nothing to connect; the
					// timeout below still reports the failure.
					if (mBluetoothLeService != null) {
						boolean result = mBluetoothLeService
								.connect(mDeviceAddress);
						Log.d(TAG,"mBluetoothLeService.connect(mDeviceAddress)--》clicked--》"+result);
					}

					//开启SYNGOAL_TIMEOUT;
					RandCode = rand.nextInt(10000);
					Message msg = Message.obtain();
					msg.arg2=RandCode;
					msg.what = SYNGOAL_TIMEOUT;
					// Fires after 20 seconds; it alerts only if no success or failure has been
					// handled and the page hasn't resumed since.
					mHandler.sendMessageDelayed(msg, MAXSYNTIME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only a cancelled enable request is reported; an accepted one falls through to the
		// superclass.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED){//如果没打开蓝牙设备 
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show(); 
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 打开等待弹框
	 */
	private void ShowProgressDiag() {
		// One dialog is created and reused; it can be dismissed with back but not by touching
		// outside.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(
					getActivity(), null, getString(R.string.syndata),
					true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 关闭等待弹框
	 */
	private void CloseProgressDiag() {
		if (mProgressDialog != null) { 
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Handles all four goal rows; mCurrentItem holds the pending pick of whichever wheel is open
	 * and is reset to the committed index on each open, so saving without scrolling keeps the
	 * current value.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		private int mCurrentItem = 0;
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_step:
				mCurrentItem = current_step_item;
				// Each popup is built on first use and reused, so it reopens at its last wheel
				// position unless cancel reset it.
				if (wheelWindowStep == null) {
					wheelWindowStep = new SelectWheelPopupWindow2(getActivity(), arrStep, 8, current_step_item, new OnWheelScrollListener() {
	                    @Override 
	                    public void onScrollingStarted(WheelView wheel) { 
	                    } 
	                    @Override 
	                        public void onScrollingFinished(WheelView wheel) { 
	                            // The pending pick changes only when a scroll settles.
	                            mCurrentItem = wheel.getCurrentItem();
	                    } 
	                }, null, new View.OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							switch (arg0.getId()) {
							case R.id.WheelCancel:
								// Cancel moves the wheel back to the committed index so the next
								// open matches the shown value.
								wheelWindowStep.setWheelCurrentItem(current_step_item);
								wheelWindowStep.dismiss();
								break;
							case R.id.WheelSave:
								// Commits the pick to the index and the text, then asks to confirm
								// the sync of all goals.
								current_step_item = mCurrentItem;
								tv_goal_bar_step_val.setText( arrStep[current_step_item] );
								wheelWindowStep.dismiss();
								SynClick.onClick(null);
								break;
							}
						}
					});
				}
				wheelWindowStep.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				
				break;
			case R.id.rl_distance:
				mCurrentItem = current_distance_item;
				if (wheelWindowDistance == null) {
					wheelWindowDistance = new SelectWheelPopupWindow2(getActivity(), arrDistance, 8, current_distance_item, new OnWheelScrollListener() {
	                    @Override 
	                    public void onScrollingStarted(WheelView wheel) { 
	                    } 
	                    @Override 
	                        public void onScrollingFinished(WheelView wheel) { 
	                            mCurrentItem = wheel.getCurrentItem();
	                    } 
	                }, null, new View.OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							switch (arg0.getId()) {
							case R.id.WheelCancel:
								wheelWindowDistance.setWheelCurrentItem(current_distance_item);
								wheelWindowDistance.dismiss();
								break;
							case R.id.WheelSave:
								current_distance_item = mCurrentItem;
								tv_goal_bar_distance_val.setText( arrDistance[current_distance_item] );
								wheelWindowDistance.dismiss();
								SynClick.onClick(null);
								break;
							}
						}
					});
				}
				wheelWindowDistance.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				
				break;
			case R.id.rl_calories:
				mCurrentItem = current_calories_item;
				if (wheelWindowCalories == null) {
					wheelWindowCalories = new SelectWheelPopupWindow2(getActivity(), arrCalories, 8, current_calories_item, new OnWheelScrollListener() {
	                    @Override 
	                    public void onScrollingStarted(WheelView wheel) { 
	                    } 
	                    @Override 
	                        public void onScrollingFinished(WheelView wheel) { 
	                            mCurrentItem = wheel.getCurrentItem();
	                    } 
	                }, null, new View.OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							switch (arg0.getId()) {
							case R.id.WheelCancel:
								wheelWindowCalories.setWheelCurrentItem(current_calories_item);
								wheelWindowCalories.dismiss();
								break;
							case R.id.WheelSave:
								current_calories_item = mCurrentItem;
								tv_goal_bar_calories_val.setText( arrCalories[current_calories_item] );
								wheelWindowCalories.dismiss();
								SynClick.onClick(null);
								break;
							}
						}
					});
				}
				wheelWindowCalories.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				
				break;
			case R.id.rl_sleep:
				mCurrentItem = current_sleep_item;
				if (wheelWindowSleep == null) {
					wheelWindowSleep = new SelectWheelPopupWindow2(getActivity(), arrSleep, 8, current_sleep_item, new OnWheelScrollListener() {
	                    @Override 
	                    public void onScrollingStarted(WheelView wheel) { 
	                    } 
	                    @Override 
	                        public void onScrollingFinished(WheelView wheel) { 
	                            mCurrentItem = wheel.getCurrentItem();
	                    } 
	                }, null, new View.OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							switch (arg0.getId()) {
							case R.id.WheelCancel:
								wheelWindowSleep.setWheelCurrentItem(current_sleep_item);
								wheelWindowSleep.dismiss();
								break;
							case R.id.WheelSave:
								current_sleep_item = mCurrentItem;
								tv_goal_bar_sleep_val.setText( arrSleep[current_sleep_item] );
								wheelWindowSleep.dismiss();
								// Sleep goes only to the server: the progress dialog stays up
								// until SetSleepGoalRunnable posts a success or failure message.
								ShowProgressDiag();
								new Thread(SetSleepGoalRunnable).start();
								break;
							}
						}
					});
				}
				wheelWindowSleep.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			}			
		}
	};
	
	/** Commands **/
	public static byte[] GetCalorieBytes(int Calories) {
		byte[] calorieBytes = { 0x6E, 0x01, (byte) 0xA2, 0x01, 0, 0, 0, 0, (byte) 0x8F };
		calorieBytes[4] = NumberUtils.intToByteArray(Calories)[3];
		calorieBytes[5] = NumberUtils.intToByteArray(Calories)[2];
		calorieBytes[6] = NumberUtils.intToByteArray(Calories)[1];
		calorieBytes[7] = NumberUtils.intToByteArray(Calories)[0];
		return calorieBytes;
	}

	/**
	 * Same layout as the calorie frame with 0x02 in byte 3; the value is metres as computed in
	 * sendOrderToDevice.
	 */
	public static byte[] GetDistanceBytes(int Distance) {
		byte[] distanceBytes = { 0x6E, 0x01, (byte) 0xA2, 0x02, 0, 0, 0, 0, (byte) 0x8F };
		distanceBytes[4] = NumberUtils.intToByteArray(Distance)[3];
		distanceBytes[5] = NumberUtils.intToByteArray(Distance)[2];
		distanceBytes[6] = NumberUtils.intToByteArray(Distance)[1];
		distanceBytes[7] = NumberUtils.intToByteArray(Distance)[0];
		return distanceBytes;
	}

	public static byte[] GetStepsBytes(int Steps) {
		// Eight-byte frame with the goal in bytes 3 to 6, reversed like the calorie frame. Command
		// byte 0x0D is what the steps acknowledgement echoes in byte 3.
		byte[] stepsBytes = { 0x6E, 0x01, 0x0D, 0, 0, 0, 0, (byte) 0x8F };
		stepsBytes[3] = NumberUtils.intToByteArray(Steps)[3];
		stepsBytes[4] = NumberUtils.intToByteArray(Steps)[2];
		stepsBytes[5] = NumberUtils.intToByteArray(Steps)[1];
		stepsBytes[6] = NumberUtils.intToByteArray(Steps)[0];
		return stepsBytes;
	}
	// 发送命令
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService == null) {
			return;
		}
		
		byte[] sendBytes = null;
		switch (orderType) {
		case 0:
			int targetSteps = Integer.valueOf(arrStep[current_step_item]);
			// Caps the steps value, e.g. the top label 100000 is sent as 99999.
			if(targetSteps >99000){
				targetSteps = 99999;
			}
			sendBytes = GetStepsBytes(targetSteps);
			break;
		case 1:
			sendBytes = GetCalorieBytes(Integer.valueOf(arrCalories[current_calories_item]));
			break;
		case 2:
			String hUnit =(String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
			// Miles are converted to whole metres, e.g. 5 gives 8046.72 and is truncated to 8046;
			// otherwise km becomes metres, e.g. 5 gives 5000.
			double dbDistance = Integer.valueOf(arrDistance[current_distance_item]) * 1609.344;
			if(hUnit != null && hUnit.equals("0")){
				sendBytes = GetDistanceBytes((int)dbDistance);
			}else {
				sendBytes = GetDistanceBytes(Integer.valueOf(arrDistance[current_distance_item])*1000);
			}
			break;
		default:
			break;
		}

		if (mBluetoothLeService != null) {
			mBluetoothLeService.sendDataToPedometer(sendBytes);
			Log.w(TAG, "设置目标要发送的命令是=" + NumberUtils.bytes2HexString(sendBytes));
		}
	}
	
	/**
	 * Accepts only six-byte replies whose bytes 0, 2 and 4 match; byte 3 names the acknowledged
	 * command, and an acknowledgement that doesn't fit the current stage is ignored.
	 */
	private void parseBytesArray(byte[] data) {
		// 如果有效长度
		if (data.length == 6) {
			// 如果数据格式不正确
			if (!(data[0] == (byte) 0x6E && data[2] == (byte) 0x01 && data[4] == (byte) 0x00)) {
				return;
			}
			if (data[3] == (byte) 0x0d) {
				if (orderType == 0) {
					orderType = 1;
					sendOrderToDevice(orderType);
				}
			} else if (data[3] == (byte) 0xA2) {
				if (orderType == 1) {
					orderType = 2;
					sendOrderToDevice(orderType);
				} else if (orderType == 2) {
					// The handler saves and closes the connection on the main thread while
					// SetGoalRunnable uploads in parallel, reading the same text views.
					mHandler.obtainMessage(SYNGOAL_SUCCESS, "BingOK!").sendToTarget();
					new Thread(SetGoalRunnable).start();
				}
			}
		}
	}
	
	
	@Override
	public void onPause() {
		// Cleared first so broadcasts still queued are ignored once the page is leaving.
		Needresponse = false;
		Log.d(TAG, "===onPause()");
		// Guarded because unregistering a receiver that isn't registered throws
		// IllegalArgumentException; closing the service here also ends any handshake in progress.
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}


	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}
	
	/**
	 * Binds on every resume, then reloads stored goals unless returning from the Bluetooth-enable
	 * screen; closing the dialog and setting AlreadyReturn stops a leftover timeout from alerting.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "===onResume()");
		bindLeService();
		if(CanReLoadData)
		{
			ReadGoalData();
		}
		CanReLoadData=true;
		CloseProgressDiag();
		AlreadyReturn = true;
		super.onResume();
	}
	
	// 同步目标数据到服务器
	Runnable SetGoalRunnable = new Runnable() {

		@Override
		public void run() {
					
			Log.d(TAG, "--SetGoalRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			Context context = TabGoalsActivity.this.getActivity().getApplicationContext(); // the page may be gone when the server answers
			pu.initResRawPropFile(TabGoalsActivity.this.getActivity(), R.raw.server);
			
            String url = pu.getPropsObj().getProperty("server.goal.set", "http://goals.example/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(TabGoalsActivity.this.getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
            url += "/" + uid;
            Log.d(TAG, "请求地址：" + url);
            
			// 请求参数
			String params = "personId=" + uid + "&stepsTarget=" + tv_goal_bar_step_val.getText().toString()
					+ "&distanceTarget=" + tv_goal_bar_distance_val.getText().toString()
					+ "&activeTimeTarget=1"
					+ "&caloriesTarget=" + tv_goal_bar_calories_val.getText().toString()
					+ "&sleepTarget=" + tv_goal_bar_sleep_val.getText().toString();
			Log.d(TAG, "请求Params：" + params);
			// Blocking request; the body is read afterwards from mHttpUtil, the instance also used
			// by SetSleepGoalRunnable.
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;	//获取响应数据	
			/* 解析响应体 */
			int i = new HttpResDataService(context).commonParse(respondStatus, respondBody, "7");
			
			// The parse result is only logged here; the user already saw the device result.
			Log.i(TAG, "------------->>>:"+i);
		}
	};
	
	/**
	 * Uploads only the sleep value picked on the wheel; a parse result of 0 posts
	 * SYNSLEEPGOAL_SUCCESS and any other value posts SYNGOAL_FAIL, either of which closes the
	 * progress dialog.
	 */
	Runnable SetSleepGoalRunnable = new Runnable() {

		@Override
		public void run() {
		
			Log.d(TAG, "--SetSleepGoalRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			Context context = TabGoalsActivity.this.getActivity().getApplicationContext(); // the page may be gone when the server answers
			pu.initResRawPropFile(TabGoalsActivity.this.getActivity(), R.raw.server);
			
            String url = pu.getPropsObj().getProperty("server.upload_sleepgoal", "http://goals.example/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(TabGoalsActivity.this.getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
            url += "/" + uid;
            Log.d(TAG, "请求地址：" + url);
            
			// 请求参数
			String params = "personId=" + uid + "&target=" + arrSleep[current_sleep_item];
			Log.d(TAG, "请求Params：" + params);
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;	//获取响应数据	
			/* 解析响应体 */
			int i = new HttpResDataService(context).commonParse(respondStatus, respondBody, "200");
			
			Log.i(TAG, "------------->>>:"+i);
			
			//处理服务器返回值
			switch (i) {
				case 0:{	//success 表示服务器返回正常	
					mHandler.obtainMessage(SYNSLEEPGOAL_SUCCESS, "BingOK!").sendToTarget();
					break;
				}
				default:{// 服务器给出错误返回信息
					mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
				}
			}
		}
	};
}
