/*
 * Lets the user pick one of four date formats and sends the choice to the pedometer over Bluetooth
 * LE. Each onResume binds BluetoothLeService and registers a GATT receiver. On connection it
 * connects to the stored MAC address, and after service discovery it creates the SendCode that
 * taps use to send. The device's acknowledgement is parsed in parseBytesArray, which stores the
 * accepted index and posts to mHandler, and the handler shows a result dialog. onPause unbinds,
 * unregisters and closes the service, so the whole cycle repeats on every resume.
 */
package cn.selnorex.pedometer.fragment;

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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.SendCode;
import cn.lbb.w00x.R;

public class TimeFormatSetting extends Fragment implements OnClickListener{
    /**
     * Takes the runtime class's simple name for log tags.
     */
    private final String TAG = getClass().getSimpleName();
    private View rootView;
    private SendCode sendCode;
    private ImageButton btn_left;
    private ImageView iv_dateformat_md;
    private ImageView iv_dateformat_mdb;
    private ImageView iv_dateformat_mdw;
    private ImageView iv_dateformat_mdwb;
    private RelativeLayout layout_dateformat_md;
    private RelativeLayout layout_dateformat_mdb;
    private RelativeLayout layout_dateformat_mdw;
    private RelativeLayout layout_dateformat_mdwb;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    /**
     * Holds the stored heightunit string; "0" picks the false flag in setTimeType, and any other
     * value, including null, picks true.
     */
    private String unit;
    /**
     * Holds the format index (0 to 3) of the last send; it is written to preferences only when the
     * device accepts.
     */
    private int mSentCode;
    /**
     * Is matched in onActivityResult to tell a refused Bluetooth enable request apart from other
     * results.
     */
    private static final int REQUEST_ENABLE_BT = 1111;
    /**
     * Message codes posted to mHandler; the error and timeout codes both lead to the same
     * setting_failed dialog.
     */
    private final int SynTimeTypeOK = 0x1221;// 同步时间OK
    private final int SYnTimeTypeError = 0x1222;// 同步时间失败
    private final int SYnTimeTIMEOUT = 0x1223;// 同步时间超时
    private Handler mHandler = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.time_view, container, false);
        initView();
        initData();
        initViewClickListener();
        return rootView;
    }

    private void initView() {
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left1);
        iv_dateformat_md = (ImageView) rootView.findViewById(R.id.iv_dateformat_md);
        iv_dateformat_mdb = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdb);
        iv_dateformat_mdw = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdw);
        iv_dateformat_mdwb = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdwb);
        layout_dateformat_md = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_md);
        layout_dateformat_mdb = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdb);
        layout_dateformat_mdw = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdw);
        layout_dateformat_mdwb = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdwb);
    }

    private void initData() {
        // Both values are read only here, when the view is created, so a changed unit or MAC takes
        // effect only after the view is recreated.
        unit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
        mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
        
        // The Handler is built on the main thread during onCreateView, so messages posted from the
        // receiver show their dialogs on the UI thread; returning false lets the Handler's own
        // empty handleMessage run as well.
        mHandler = new Handler(new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case SynTimeTypeOK:
              AlertUtils.AlertTip(getActivity(), getString(R.string.tips), getString(R.string.success), getString(android.R.string.yes));
              break;
            case SYnTimeTypeError:
              AlertUtils.AlertTip(getActivity(), getString(R.string.tips), getString(R.string.setting_failed), getString(android.R.string.yes));
              break;
            case SYnTimeTIMEOUT:
              AlertUtils.AlertTip(getActivity(), getString(R.string.tips), getString(R.string.setting_failed), getString(android.R.string.yes));
              break;
            default:
              break;
            }
            return false;
          }
        });
    }

    private void initViewClickListener() {
        btn_left.setOnClickListener(this);
        layout_dateformat_md.setOnClickListener(this);
        layout_dateformat_mdb.setOnClickListener(this);
        layout_dateformat_mdw.setOnClickListener(this);
        layout_dateformat_mdwb.setOnClickListener(this);
    }
    public void bindLeService() {
        // Called from every onResume and paired with the unbind and unregister in onPause;
        // BIND_AUTO_CREATE starts the service if it is not already running.
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the in-process LocalBinder, and a connection to the saved
            // address starts at once.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.connect(mDeviceAddress);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
     };
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.i(TAG, "--->>蓝牙已连接");
            } else if (BluetoothLeService.ACTION_GATT_TIMEOUT.equals(action)) {
                Log.i(TAG, "--->>蓝牙超时");
                // A timeout or disconnect shows the failure dialog through mHandler.
                mHandler.sendEmptyMessage(SYnTimeTIMEOUT);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.i(TAG, "--->>蓝牙断开");
                mHandler.sendEmptyMessage(SYnTimeTypeError);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.i(TAG, "--->>发现gatt服务,蓝牙，可以发送数据到设备");
                // sendCode exists only from this point, so format taps made before services are
                // discovered send nothing.
                sendCode = new SendCode(mBluetoothLeService);// 以后用这个方法发送数据
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Every notification is passed on, but parseBytesArray acts only on the
                // acknowledgement frame.
                parseBytesArray(value);
            }
        }
    };
    private void parseBytesArray(byte[] bytes) {
        // The pedometer acknowledges the 0x34 frame with 6E 01 01 34 <status> 8F, status 0 for
        // accepted. The accepted format is kept where SynBaseInfoActivity reads it for the units.
        if (bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01 && bytes[3] == 0x34) {
            if (bytes[4] == 0) {
                ConfigHelper.setSharePref(getActivity(), "setting", "DATE_TYPE_ITEM_KEY", mSentCode);
            }
            mHandler.sendEmptyMessage(bytes[4] == 0 ? SynTimeTypeOK : SYnTimeTypeError);
        }
    }
    @Override
    public void onResume() {
        // A new bind happens on each resume, because onPause always unbinds.
        bindLeService();
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unbinding and unregistering must match the bind in onResume. The service is closed and
        // the field cleared, so no old service is used after the pause.
        getActivity().unbindService(mServiceConnection);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        mBluetoothLeService = null;
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        // Shows the open_bluetooth_device toast only when the enable request was refused; all
        // other results go to super.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_left1:
            // Returns to MainActivity with dateType set to "settings_item_key" and finishes
            // the host activity. The transition is set after finish so it applies to this exit.
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("dateType", "settings_item_key");
            mIntent.putExtras(bundle);
            getActivity().startActivity(mIntent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            break;
        case R.id.layout_dateformat_md:
            // The check mark moves right away, without waiting for a reply. Codes 0 to 3 follow
            // the layouts in the order md, mdb, mdw, mdwb.
            initSelectIcon(iv_dateformat_md);
            sendTimeCode(0);
            break;
        case R.id.layout_dateformat_mdb:
            initSelectIcon(iv_dateformat_mdb);
            sendTimeCode(1);
            break;
        case R.id.layout_dateformat_mdw:
            initSelectIcon(iv_dateformat_mdw);
            sendTimeCode(2);
            break;
        case R.id.layout_dateformat_mdwb:
            initSelectIcon(iv_dateformat_mdwb);
            sendTimeCode(3);
            break;
        default:
            break;
        }
    }

    private void sendTimeCode(int code) {
        // While sendCode is null the tap is dropped, and mSentCode keeps its earlier value.
        if (sendCode != null) {
            mSentCode = code;
        	// Example: with unit "1" and code 2, this calls setTimeType(true, 2); only unit "0"
        	// sends false.
        	if(unit != null && unit.equals("0")){
        		 sendCode.setTimeType(false,code);
        	}else{
           		 sendCode.setTimeType(true,code);
        	}
        }
    }

    /**
     * 初始化选中图标
     * @param iv
     */
    public void initSelectIcon(ImageView iv)
    {
        // All four marks are hidden before the given one is shown, so exactly one mark stays
        // visible when iv is one of the four.
        iv_dateformat_md.setVisibility(View.GONE);
        iv_dateformat_mdb.setVisibility(View.GONE);
        iv_dateformat_mdw.setVisibility(View.GONE);
        iv_dateformat_mdwb.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
    }
}
