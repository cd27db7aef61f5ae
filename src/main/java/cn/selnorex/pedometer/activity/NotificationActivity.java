/*
 * Shows seven notification switches (call, missed call, SMS, email, social, calendar, anti-lost),
 * loads them from the "setting" prefs and, when one is toggled, syncs it to a bound pedometer and
 * then to a server. A background thread connects through the bound BluetoothLeService and queues a
 * timeout. The GATT broadcast receiver sends an 8-byte bitmask command once services are
 * discovered and passes the reply to parseBytesArray. A successful reply starts an HTTP POST of
 * the switch states. Both results return to the main-thread handler, which saves the pref or flips
 * the box back. Rounds are matched through the shared fields Randomcode, isAlreadyReturn,
 * Needresponse, isNeedConnect and curSynType.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

import java.util.List;
import java.util.Properties;
import java.util.Random;

public class NotificationActivity extends Fragment {

    private final String TAG = NotificationActivity.class.getSimpleName();

    private View rootView;
    private TextView tv_title;
    private ImageButton btn_left1;

    private CheckBox noti_call_btn;
    private CheckBox noti_missed_btn;
    private CheckBox noti_sms_btn;
    private CheckBox noti_email_btn;
    private CheckBox noti_soc_btn;
    private CheckBox noti_cal_btn;
    private CheckBox noti_anti_btn;

    /**
     * Mirror the seven checkboxes; the listener writes them on every change, and both the BLE
     * bitmask and the uploaded status string are built from them at send time.
     */
    private boolean is_call_on = false;
    private boolean is_miscall_on = false;
    private boolean is_sms_on = false;
    private boolean is_email_on = false;
    private boolean is_soc_on = false;
    private boolean is_cal_on = false;
    private boolean is_antilost_on = false;

    /**
     * Handler message codes for the two sync outcomes; a rejection by the device or a failed
     * upload is also reported with SynNotiSW_TIMEOUT.
     */
    static final int SynNotiSW_TIMEOUT = 0x3226;
    static final int SynNotiSW_OK = 0x3227;
    /**
     * Cleared by setCheckBoxStatus while it flips a box back, so the listener updates the matching
     * flag without starting a new device sync.
     */
    private boolean needHandler = true;
    /**
     * Selects the command sendOrderToDevice builds; 1 is the only value that produces a command
     * body.
     */
    private int orderType = 1;
    private Handler mHandler = null;
    private Random rand = null;
    /**
     * Token of the latest outcome; the handler acts only on a message whose arg1 equals it, so a
     * queued timeout is ignored once a later message has replaced the value.
     */
    private int Randomcode = 0;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    /**
     * Set just before a command round; while false the GATT receiver drops every broadcast.
     */
    private boolean Needresponse = false;
    /**
     * True from bindLeService until onPause unbinds; the handler ignores all messages while it is
     * false.
     */
    private boolean mIsBind = false;
    private static final int REQUEST_ENABLE_BT = 0x457;

    private ProgressDialog mProgressDialog = null;
    /**
     * Index (1 to 7, in checkbox order) of the switch being synced; 0 matches no switch. Static,
     * so all instances of this fragment share it.
     */
    private static int curSynType = 0;

    private boolean isNeedConnect = false; //需要立刻连接
    /**
     * Sync timeout in milliseconds: 3 * 60 * 100 = 18000, that is 18 seconds.
     */
    private static final long MAXSYNTIME = 3 * 60 * 100;

    /**
     * Set once an outcome has been handled, so whichever of the timeout and result messages
     * arrives second does nothing.
     */
    private boolean isAlreadyReturn = false;
    private HttpUtil httpUtil = null;
    private CheckedChangeListener checkedChangeListener = new CheckedChangeListener();

    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    // Whether you have been turned notification listener permissions
    private boolean isEnabled() {
        String pkgName = getActivity().getPackageName();
        // The setting is a colon-separated list of flattened component names, e.g.
        // "a.b/.Svc:c.d/.Other"; access counts as granted when any entry belongs to this package.
        final String flat = Settings.Secure.getString(getActivity().getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // Entries that do not parse as a component name yield null and are skipped.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        // A missing or empty setting, or no entry from this package, means no access.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "----------->Create_View");
        // The view is built once and cached; later calls return it without reloading prefs or
        // recreating the handler.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.notifications, container, false);
            httpUtil = new HttpUtil(PublicData.appContext);
            // Starts at 0 so a revert before any toggle matches no switch.
            curSynType = 0;
            findView();
            init();
            // Source of every Randomcode token, seeded with 25.
            rand = new Random(25);

            // Without notification listener access, opens the system page for granting it, but
            // only when some activity resolves that intent, so startActivity always has a target.
            if (!isEnabled()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                final PackageManager pm = getActivity().getPackageManager();
                final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    // 如果匹配到系统设置页，才启动 ACTION_NOTIFICATION_LISTENER_SETTINGS 对应的 Activity
                    startActivity(intent);
                }
            }

            // Created on the thread running onCreateView, so worker threads post outcomes here
            // before touching the dialog, checkboxes and prefs.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Outcomes arriving after onPause has unbound the service are dropped.
                    if (!mIsBind) {
                        return;
                    }

                    switch (msg.what) {
                        case SynNotiSW_TIMEOUT:
                            // Failure: the switch is flipped back, nothing is saved and a failure
                            // tip is shown.
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                isAlreadyReturn = true;
                                closeProgressDiag();
                                setCheckBoxStatus(curSynType);
                                AlertUtils.AlertTip(getActivity(), getString(R.string.tips), getString(R.string.setting_failed), getString(android.R.string.yes));
                            }
                            break;
                        case SynNotiSW_OK:
                            if (msg.arg1 == Randomcode && !isAlreadyReturn) {
                                // Success: the BLE connection is closed and only the pref of the
                                // switch named by curSynType is written, from its flag.
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                closeProgressDiag();

                                // Example: curSynType 3 stores is_sms_on under
                                // NOTI_SMSSW_ITEM_KEY, the key init reads it from.
                                switch (curSynType) {
                                    case 1:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_CALLSW_ITEM_KEY", is_call_on);
                                        break;
                                    case 2:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_MISCALLSW_ITEM_KEY", is_miscall_on);
                                        break;
                                    case 3:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_SMSSW_ITEM_KEY", is_sms_on);
                                        break;
                                    case 4:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_EMAILSW_ITEM_KEY", is_email_on);
                                        break;
                                    case 5:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_SOCSW_ITEM_KEY", is_soc_on);
                                        break;
                                    case 6:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_CALSW_ITEM_KEY", is_cal_on);
                                        break;
                                    case 7:
                                        ConfigHelper.setSharePref(getActivity(), "setting", "NOTI_ANTILOST_SW_ITEM_KEY", is_antilost_on);
                                        break;
                                    default:
                                        break;
                                }
                                AlertUtils.AlertTip(getActivity(), getString(R.string.tips), getString(R.string.success), getString(android.R.string.yes));
                            }
                            break;
                    }
                }
            };

            // Loaded here and loaded again before each connect, so a changed binding is picked up.
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
            setListeners();
        }
        return rootView;

    }

    /**
     * Inverts the checked state of switch 1 to 7; needHandler is cleared around the change so the
     * listener it fires updates the flag but opens no dialog and starts no connection. Other
     * values do nothing.
     */
    public void setCheckBoxStatus(int curSynType) {
        switch (curSynType) {
            case 1:
                needHandler = false;
                noti_call_btn.setChecked(!noti_call_btn.isChecked());
                needHandler = true;
                break;
            case 2:
                needHandler = false;
                noti_missed_btn.setChecked(!noti_missed_btn.isChecked());
                needHandler = true;
                break;
            case 3:
                needHandler = false;
                noti_sms_btn.setChecked(!noti_sms_btn.isChecked());
                needHandler = true;
                break;
            case 4:
                needHandler = false;
                noti_email_btn.setChecked(!noti_email_btn.isChecked());
                needHandler = true;
                break;
            case 5:
                needHandler = false;
                noti_soc_btn.setChecked(!noti_soc_btn.isChecked());
                needHandler = true;
                break;
            case 6:
                needHandler = false;
                noti_cal_btn.setChecked(!noti_cal_btn.isChecked());
                needHandler = true;
                break;
            case 7:
                needHandler = false;
                noti_anti_btn.setChecked(!noti_anti_btn.isChecked());
                needHandler = true;
                break;
            default:
                break;
        }
    }

    private void findView() {
        tv_title = (TextView) rootView.findViewById(R.id.title);
        btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);

        noti_missed_btn = (CheckBox) rootView.findViewById(R.id.noti_missed_btn);
        noti_call_btn = (CheckBox) rootView.findViewById(R.id.noti_call_btn);
        // The SMS box uses the id btn_sleepsw, and the listener matches that same id for switch 3.
        noti_sms_btn = (CheckBox) rootView.findViewById(R.id.btn_sleepsw);
        noti_email_btn = (CheckBox) rootView.findViewById(R.id.noti_email_btn);
        noti_soc_btn = (CheckBox) rootView.findViewById(R.id.noti_social_btn);
        noti_cal_btn = (CheckBox) rootView.findViewById(R.id.noti_cal_btn);
        noti_anti_btn = (CheckBox) rootView.findViewById(R.id.noti_anti_btn);
    }

    private void init() {
        tv_title.setText(getString(R.string.notice_title));
        btn_left1.setVisibility(View.VISIBLE);


        // Each switch is restored from its own key in the "setting" prefs; these are the keys the
        // handler writes after a successful sync.
        is_call_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALLSW_ITEM_KEY", 4);
        is_miscall_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
        is_sms_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SMSSW_ITEM_KEY", 4);
        is_email_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_EMAILSW_ITEM_KEY", 4);
        is_soc_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SOCSW_ITEM_KEY", 4);
        is_cal_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALSW_ITEM_KEY", 4);
        is_antilost_on = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_ANTILOST_SW_ITEM_KEY", 4);

        noti_call_btn.setChecked(is_call_on);        // Ative the ckeckbox being called UI state
        noti_missed_btn.setChecked(is_miscall_on);   //  Set up a call UI state
        noti_sms_btn.setChecked(is_sms_on);          //  Set up SMS reminder UI state
        noti_email_btn.setChecked(is_email_on);      //  Set up a mailbox UI reminder state
        noti_soc_btn.setChecked(is_soc_on);          //  Social Software Set UI reminder state
        noti_cal_btn.setChecked(is_cal_on);          //  Schedule Set UI alert status
        noti_anti_btn.setChecked(is_antilost_on);    //  Lost states function UI set

        // Listeners are attached only after the boxes are set, so loading the saved state starts
        // no sync.
        setListeners();
    }

    public void setListeners() {
        noti_call_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_missed_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_sms_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_email_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_soc_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_cal_btn.setOnCheckedChangeListener(checkedChangeListener);
        noti_anti_btn.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "-------->Start");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.d(TAG,"-------->Pause");
        // Stops the receiver reacting before the teardown below; mIsBind ensures the unbind and
        // unregister happen only once per bind.
        Needresponse = false;
        Log.d(TAG, "--NeedResponse is false");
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
    public void onDestroy() {
        Log.d(TAG, "----------->Destroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG,"-------->Resume");
        // Binds on every resume; mBluetoothLeService stays null until onServiceConnected runs, and
        // a toggle before then takes the no-sync branch of the listener.
        bindLeService();

        closeProgressDiag();
        // Marks any round begun before a pause as finished, so its late timeout or result is
        // ignored.
        isAlreadyReturn = true;

        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP...................");
        super.onStop();
    }

    /**
     * Records which switch changed and its new value, then either starts a device sync or, with no
     * bound pedometer or service, hands the box to setCheckBoxStatus.
     */
    private class CheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "on checked.." + isChecked);
            switch (buttonView.getId()) {
                case R.id.noti_call_btn:
                    curSynType = 1;             //When calling
                    if (isChecked) {
                        is_call_on = true;
                    } else {
                        is_call_on = false;
                    }
                    break;
                case R.id.noti_missed_btn:
                    curSynType = 2;             //Unanswered calls
                    if (isChecked) {
                        is_miscall_on = true;
                    } else {
                        is_miscall_on = false;
                    }
                    break;
                case R.id.btn_sleepsw:
                    curSynType = 3;             //SMS
                    if (isChecked) {
                        is_sms_on = true;
                    } else {
                        is_sms_on = false;
                    }
                    break;
                case R.id.noti_email_btn:
                    curSynType = 4;              //mailbox
                    if (isChecked) {
                        is_email_on = true;
                    } else {
                        is_email_on = false;
                    }
                    break;
                case R.id.noti_social_btn:
                    curSynType = 5;              //social software
                    if (isChecked) {
                        is_soc_on = true;
                    } else {
                        is_soc_on = false;
                    }
                    break;
                case R.id.noti_cal_btn:
                    curSynType = 6;              //Schedule
                    if (isChecked) {
                        is_cal_on = true;
                    } else {
                        is_cal_on = false;
                    }
                    break;
                case R.id.noti_anti_btn:
                    curSynType = 7;              //Lost state
                    if (isChecked) {
                        is_antilost_on = true;
                    } else {
                        is_antilost_on = false;
                    }
                    break;
            }
            // A sync needs both a bound pedometer and a connected service; needHandler false means
            // this change is a revert and is only logged.
            PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
            if (PublicData.BindingPedometer && mBluetoothLeService != null) {
                if (!needHandler) {
                    Log.d(TAG, "No need deal with this..");
                } else {
                    showProgressDiag(getActivity().getString(R.string.loading));
                    new Thread() {
                        @Override
                        public void run() {
                            // Needresponse opens the receiver, isNeedConnect makes it send the
                            // command once services are discovered, and isAlreadyReturn reopens
                            // the handler for this round.
                            orderType = 1;
                            Needresponse = true;
                            isNeedConnect = true;
                            isAlreadyReturn = false;
                            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
                            BluetoothLeService.NeedSynTime = false;
                            mBluetoothLeService.connect(mDeviceAddress);
                            // A fresh token is drawn and a timeout carrying it is queued for 18
                            // seconds; unless an outcome replaces the token first, the switch is
                            // reverted.
                            Randomcode = rand.nextInt(10000);
                            Message msg = Message.obtain();
                            msg.arg1 = Randomcode;
                            msg.what = SynNotiSW_TIMEOUT;
                            mHandler.sendMessageDelayed(msg, MAXSYNTIME);
                        }
                    }.start();
                }
            } else {
                // No device or service: the box is passed to setCheckBoxStatus for index
                // curSynType.
                setCheckBoxStatus(curSynType);
            }
        }
    }

    //Upload the switch state
    Runnable SetNotiSwRunnable = new Runnable() {
        @Override
        public void run() {
            // Started by parseBytesArray after the device accepts the command; the pref is saved
            // only if this upload also succeeds.
            Log.d(TAG, "--Set NotiSwRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            // The URL comes from the raw server properties under server.set_notisw, with a
            // built-in default when the key is absent.
            pu.initResRawPropFile(getActivity(), R.raw.server);
            Properties props = pu.getPropsObj();
            String url = props.getProperty("server.set_notisw", "http://server.example/selnorex/api/sport-info/target/");
            Log.d(TAG, "请求地址：" + url);

            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
            String watchId = ConfigHelper.GetBind_DN(getActivity());
            String status = getNotiSwStatus();
            // status is the seven-character string from getNotiSwStatus, e.g. only call and SMS on
            // gives status=1010000.
            String params = "userId=" + uid + "&watchId=" + watchId + "&status=" + status;

            Log.d(TAG, "请求Params：" + params);
            String method = "POST";
            // Blocking POST on this worker thread; the body is read afterwards from the HttpUtil
            // field.
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService service = new HttpResDataService(getActivity());
            try {
                // commonParse is given the expected code "200"; only a result of 0 counts as
                // success, and any other result or an exception falls through to the failure
                // message below.
                int i = service.commonParse(respondStatus, respondBody, "200");
                Log.i(TAG, "------------->>>:" + i);
                switch (i) {
                    case 0:
                        Log.d(TAG, "upload setnoti successful  !  " + respondBody);
                        Message msg2 = Message.obtain();
                        // Replacing the token makes the still-queued timeout stale, so only this
                        // success is handled.
                        Randomcode = rand.nextInt(10000);
                        msg2.what = SynNotiSW_OK;
                        msg2.arg1 = Randomcode;
                        mHandler.sendMessage(msg2);
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failure path, also taken after an exception; the new token likewise makes the queued
            // timeout stale.
            Message msg = Message.obtain();
            Randomcode = rand.nextInt(10000);
            msg.what = SynNotiSW_TIMEOUT;
            msg.arg1 = Randomcode;
            mHandler.sendMessage(msg);
        }

        // One character per switch, '1' on and '0' off, in the order call, missed call, SMS,
        // email, social, calendar, anti-lost, the same order as the bits of getNotiSwBytes.
        private String getNotiSwStatus() {
            StringBuilder notiSw = new StringBuilder();
            if (is_call_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_miscall_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_sms_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_email_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_soc_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_cal_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            if (is_antilost_on) {
                notiSw.append("1");
            } else {
                notiSw.append("0");
            }
            return notiSw.toString();
        }
    };

    // *****************************BLE********************************************//

    public void bindLeService() {
        // Set before binding completes; onPause relies on it to undo both the bind and the
        // receiver registration.
        mIsBind = true;
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The receiver only acts while Needresponse is true, so broadcasts outside a sync round
        // are ignored.
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    //发送命令
    private void sendOrderToDevice(int orderType) {
        // Without a connected service nothing is sent.
        if (mBluetoothLeService != null) {
            byte[] bytes = null;
            switch (orderType) {
                case 1:
                    bytes = getNotiSwBytes();
                    break;
                default:
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(bytes);
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
        }
    }

    /**
     * Fixed 8-byte template whose byte 3 is overwritten with the switch bitmask: call 0x01, missed
     * 0x02, SMS 0x04, email 0x08, social 0x10, calendar 0x20, anti-lost 0x40. Example: call and
     * email on gives 0x01 | 0x08 = 0x09.
     */
    private byte[] getNotiSwBytes() {
        byte[] bytes = {0x6E, 0x01, (byte) 0xB4, 0x41, 0x00, 0x00, 0x00, (byte) 0x8F};

        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on + is_soc_on + is_cal_on + is_antilost_on);
        byte k = 0x00;

        // k starts at 0, so assigning 0x01 here equals OR-ing it.
        if (is_call_on)
            k = 0x01;

        if (is_miscall_on)
            k = (byte) (k | 0x02);

        if (is_sms_on)
            k = (byte) (k | 0x04);

        if (is_email_on)
            k = (byte) (k | 0x08);

        if (is_soc_on)
            k = (byte) (k | 0x10);

        if (is_cal_on)
            k = (byte) (k | 0x20);

        if (is_antilost_on)
            k = (byte) (k | 0x40);

        // Replaces the 0x41 of the template, so the sent byte reflects only the flags.
        bytes[3] = k;
        return bytes;
    }

    /**
     * Handles only a 6-byte reply starting 0x6E 0x01 0x01 0xB4, where 0xB4 matches byte 2 of the
     * sent command; byte 4 equal to 0x00 starts the upload and any other value reports failure.
     * Replies of any other shape are ignored, leaving the timeout pending.
     */
    private void parseBytesArray(byte[] bytes) {
        if (bytes.length == 6) {
            if (bytes[0] == 0x6e && bytes[1] == 0x01) {
                if (bytes[2] == 0x01 && bytes[3] == (byte) 0xB4) {
                    if (bytes[4] == (byte) 0x00) {
                        new Thread(SetNotiSwRunnable).start();
                    } else {
                        Message msg = Message.obtain();
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_TIMEOUT;
                        msg.arg1 = Randomcode;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is reached through its LocalBinder; until this runs the field is null
            // and toggles do not sync.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes later toggles take the no-sync branch.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };


    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //当没有发命令给固件的时候，回包是不处理的
            if (!Needresponse) {
                Log.d(TAG, "--Not Need Response");
                return;
            }
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            // Connect and disconnect events are only logged; the command waits for service
            // discovery.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {          //连接成功事件
                Log.d(TAG, "Connected......................");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) { //断开事件
                Log.d(TAG, "DisConnected......................");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {     //发现服务事件
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                if (isNeedConnect) { //Need to establish a connection
                    // Cleared before sending so a repeated discovery event in the same round does
                    // not send the command twice.
                    isNeedConnect = false;
                    Log.d(TAG, "<<<==orderType:" + orderType);
                    sendOrderToDevice(orderType);           //发送命令
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {   //获取到数据事件
                byte[] bytes = intent.
                        getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
                // Every data reply during a round goes to parseBytesArray, which picks out the one
                // for this command.
                parseBytesArray(bytes);
            }
        }
    };


    private void closeProgressDiag() {
        // Safe to call before any dialog exists.
        if (null != mProgressDialog) mProgressDialog.dismiss();
    }

    private void showProgressDiag(String prompt) {
        if (mProgressDialog == null) {
            // Created once as indeterminate and cancelable, then reused.
            mProgressDialog = ProgressDialog.show(getActivity(), null, prompt, true, true);
        } else {
            mProgressDialog.show();
        }

        // Outside taps do not dismiss it; being cancelable, the back key still can.
        mProgressDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled Bluetooth enable request shows a toast; every other result goes to the
        // default handling.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
