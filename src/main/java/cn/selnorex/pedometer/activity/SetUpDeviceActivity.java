/*
 * Shows the pedometer setup screen, where the user either starts pairing a device or unbinds the
 * one already bound. On every resume the screen reads the bound state into PublicData and shows
 * only the matching bind or unbind button. Bind opens TurnOnBluetoothActivity. Unbind asks for
 * confirmation, then runs a server request on a worker thread and posts the parsed result to a
 * main-thread handler. On success the handler clears the stored binding, stops the push service
 * and restarts this screen; leaving it through the return button or back key opens MainActivity's
 * settings view once onResume has run.
 */
package cn.selnorex.pedometer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.utils.AppManager;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

public class SetUpDeviceActivity extends Activity {

    private static final String TAG = "SetUpDeviceActivity";
    
    /**
     * Message codes that UnBindRunnable sends to mHandler; only their distinctness matters.
     */
    private static final int UnbindingSuccess = 4820;
    private static final int UnbindingFail = 4821;
    private static final int NetWorkError = 4822;

    /**
     * Stays null until bindLeService connects, so each handler branch null-checks it before
     * closing the connection.
     */
    private BluetoothLeService mBluetoothLeService;
    

    private TextView title;
    private Button btn_bind = null;
    private Button btn_unbind = null;
    private ImageView imageview_pedometer;

    private HttpUtil mHttpUtil = null;
    private AlertView alertView;
    AlertDialog.Builder builder = null;


    /**
     * Created in onCreate on the main thread, so messages sent from the unbind worker thread are
     * handled where dialogs and toasts can be touched.
     */
    private Handler mHandler;

    /**
     * Set by testBinding on each resume and read by btn_return_clicked to decide whether to open
     * MainActivity before finishing.
     */
    private boolean mIsBack2SetActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_up_device_view);
        // Clears the shared selected device type every time this screen is created.
        PublicData.mSelectDeviceType = "";
        initView();
        mayRequestLocation();
        // Registered in the shared activity stack here and removed again in onDestroy.
        AppManager.activityStack.add(this);

        mHttpUtil = new HttpUtil(this);// 访问网络

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UnbindingSuccess:
                        if (alertView != null)
                            alertView.dismiss();
                        if (null != mBluetoothLeService) {
                      	   mBluetoothLeService.close();
                      	   mBluetoothLeService.disconnect();
						}
                        // Drops the in-memory flag together with the stored device id and MAC key,
                        // so the device is no longer treated as bound.
                        PublicData.BindingPedometer = false;
                        ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", "");
                        ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", "");
                        Intent mIntent = new Intent(SetUpDeviceActivity.this,MyPushMsgService.class);
                        SetUpDeviceActivity.this.stopService(mIntent);
                        PublicData.mBindDeviceType="";
                        // Starts this screen again so its title and buttons are rebuilt for the
                        // unbound state, in place of this one.
                        Intent mGoBackIntent = new Intent(SetUpDeviceActivity.this,SetUpDeviceActivity.class);
                        SetUpDeviceActivity.this.startActivity(mGoBackIntent);
                        SetUpDeviceActivity.this.finish();
						Toast.makeText(SetUpDeviceActivity.this, getString(R.string.unbinding_success),Toast.LENGTH_SHORT).show();

                        break;
                    // Failure and network-error branches leave the stored binding untouched, so
                    // the device stays bound and the user can retry.
                    case UnbindingFail:
                        if (null != mBluetoothLeService) {
                            mBluetoothLeService.close();
						}
                        if (alertView != null)
                            alertView.dismiss();
                        Toast.makeText(SetUpDeviceActivity.this, getString(R.string.setting_failed),Toast.LENGTH_SHORT).show();

                        break;
                    case NetWorkError:
                        if (null != mBluetoothLeService) {
                            mBluetoothLeService.close();
						}
                        if (alertView != null)
                            alertView.dismiss();
                        Toast.makeText(SetUpDeviceActivity.this, getString(R.string.NetWorkError),Toast.LENGTH_SHORT).show();

                        break;

                    default:
                        break;
                }
            }
        };

    }

    /**
     * On Android 6.0 and later these permissions must be asked for at runtime, and BLE scanning
     * needs location; request code 1 is not checked anywhere in this class.
     */
    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        }
    }

    /**
     * Title depends on the bound state read first; with an unbound device and an "en" locale the
     * title is replaced by the separate English searching string, otherwise the bind-device string
     * stays.
     */
    private void initView() {
        PublicData.BindingPedometer = PublicData.isBindingPedometer(this,false);
        title = (TextView)findViewById(R.id.title);
        imageview_pedometer = (ImageView)findViewById(R.id.imageview_pedometer);
        if(!PublicData.BindingPedometer){
            title.setText(R.string.binddevice);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG,"--------language:" + language);
            if("en".equals(language)){
                title.setText(getString(R.string.device_searching_en));
            }
            imageview_pedometer.setImageResource(R.drawable.device_icon);
        }else{
            title.setText(R.string.binding_unpair);
            imageview_pedometer.setImageResource(R.drawable.device_icon);
        }
        btn_bind = (Button)findViewById(R.id.bt_bind);
        btn_unbind = (Button)findViewById(R.id.bt_remove);

        btn_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SetUpDeviceActivity.this,TurnOnBluetoothActivity.class);
                startActivity(mIntent);
            }
        });
        btn_unbind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog has a "no" cancel button and one other button, "yes"; only position
                // 0, that "yes" button, starts unbinding.
                alertView = new AlertView(getResources().getString(R.string.tips), getResources().getString(R.string.remove_hint),
                        getString(android.R.string.no), new String[]{getString(android.R.string.yes)}, null, SetUpDeviceActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        Log.w(TAG,"position=" + position);
                        if (position == 0) {
                            // The HTTP request runs on its own thread because Android forbids
                            // network access on the main thread.
                            new Thread(UnBindRunnable).start();
                        }
                    }
                });
                alertView.show();
            }
        });
    }


    /**
     * Chooses which of the two buttons is visible; a "REG" result extra shows the bind button even
     * if the flag says bound, otherwise the flag decides, e.g. flag true and no extra shows only
     * unbind.
     */
    private void testBinding(){
        Bundle bundle = getIntent().getExtras();
        String rslt = "";
        if(bundle != null){
            rslt = bundle.getString("result");
        }
        Log.d(TAG,"=========BindingPedometer flag:" + PublicData.BindingPedometer);
        Log.d(TAG,"=========result flag:" + rslt);

        // Set on every call, whatever branch follows.
        mIsBack2SetActivity = true;

        if("REG".equals(rslt)){
            btn_unbind.setVisibility(View.GONE);
            btn_bind.setVisibility(View.VISIBLE);
        }else{
            if(!PublicData.BindingPedometer){
                btn_unbind.setVisibility(View.GONE);
                btn_bind.setVisibility(View.VISIBLE);
            }else if(PublicData.BindingPedometer){
                Log.i(TAG,"没有绑定点击两次---");
                mIsBack2SetActivity = true;
                btn_unbind.setVisibility(View.VISIBLE);
                btn_bind.setVisibility(View.GONE);

            }
        }
    }

    @Override
    protected void onResume() {
        // Re-read on each resume so returning from the pairing screens shows the current binding
        // state.
        PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
        Log.d(TAG, "bindeing =" + PublicData.BindingPedometer);
        testBinding();
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The view argument is never used, so the back-key path can pass null.
     */
    public void btn_return_clicked(View view) {
        Intent mIntent = new Intent();
        Bundle bundle = new Bundle();
        // After any resume this is true, so leaving the screen goes to MainActivity with
        // "dateType" set to "settings_item_key".
        if(mIsBack2SetActivity){
            Log.i(TAG,"没有绑定点击两次");
            mIntent.setClass(SetUpDeviceActivity.this, MainActivity.class);
            bundle.putString("dateType", "settings_item_key");
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first runs the return logic, then still falls through to the default handling,
        // which finishes the already finishing activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            btn_return_clicked(null);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()-->");
        AppManager.activityStack.remove(this); 
        super.onDestroy();
    }

    /**
     * Binding is asynchronous; mBluetoothLeService is only set once onServiceConnected runs.
     */
    public void bindLeService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

    //外部服务绑定的回调类
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for a LocalBinder returned by a service in this same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service connection drops, so the handler's null checks skip the
            // close calls.
            mBluetoothLeService = null;
        }
    };

    /**
     * Reads the unbind URL from the raw server properties, falling back to a built-in URL, and
     * sends the stored user id and bound device id as a POST. The reply is parsed by commonParse
     * with code "5": 0 reports success, 1 or 7784 report failure, and any other value reports a
     * network error, e.g. 7784 shows the setting_failed toast.
     */
    Runnable UnBindRunnable = new Runnable() {
        public void run() {
            Log.d(TAG,"---BindRunnable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(SetUpDeviceActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty(
					"server.bind.unbind",// 得到解绑服务器的地址
					"http://api.example/sport/api/device_unbind");
			
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			String uid = (String) ConfigHelper.getCommonSharePref(
						SetUpDeviceActivity.this, "setting", "CURRENT_USERID_ITEM",
						1);
			String DeviceID = (String) ConfigHelper.getSharePref(SetUpDeviceActivity.this,
						"setting", "CURRENT_BIND_ID_ITEM", 1);
			// Builds a form body, e.g. uid "12" and device "A1" give "userId=12&watchId=A1".
			String params = "userId=" + uid+"&watchId=" + DeviceID;// 得到用户的ID 和 手表的ID 发送给服务器
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			// The response body is read from the HttpUtil field that httpReq fills, so it must
			// come after that call.
			String respondBody = mHttpUtil.httpResponseResult;
			int commonResult = new HttpResDataService(getApplicationContext())
					.commonParse(respondStatus, respondBody, "5");
			Log.i(TAG, "------------->>>:" + commonResult);
            switch (commonResult) {
                case 0:
                    mHandler.obtainMessage(UnbindingSuccess, "UnBingOK!").sendToTarget();
                    break;
                case 1:
                case 7784:
                	mHandler.obtainMessage(UnbindingFail, "UnBindFail!").sendToTarget();
                	break;
                default:
                	mHandler.obtainMessage(NetWorkError, "UnBindFail!").sendToTarget();
    				break;

            }
            
        }
    };
}
