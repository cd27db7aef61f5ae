/*
 * Shows and edits a preset sleep window (bedtime, wake time and an on/off switch) and pushes it
 * first to a paired Bluetooth pedometer, then to a server. Confirming the switch or tapping save
 * calls setAutoSleepToDevice, which connects through BluetoothLeService and arms a 15 s timeout.
 * mGattUpdateReceiver passes device replies to parseBytesArray, which sends a time sync, then the
 * sleep order, and posts the outcome to mHandler. On device success mHandler starts
 * SetSleepTimeRunnable on a new thread, whose server result also returns through mHandler, where
 * the values are saved to preferences only on success. The service is bound in onResume and
 * released in onPause, and handler outcomes are dropped while unbound.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SendCode;
import cn.lbb.w00x.R;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import java.util.Random;

/**
 * State for one sync is spread over the static sleep_* times, the checkbox and the flags
 * Needresponse, isNeedConnect, isAlreadyReturn and Randomcode; SetSleepTimeRunnable reads the
 * checkbox and times from its worker thread, while the rest runs on the main thread.
 */
public class AdvancedActivity extends Fragment {
    private final String TAG = "AdvancedActivity";
    private View rootView;
    private TextView tv_title, tv_save;
    private ImageButton btn_left1;
    private CheckBox cbxSleepSW;
    private boolean skipSleepSw = false; // 跳过触发cbxSleepSW.setOnCheckedChangeListener
    private ScrollView sv_sleepSet;
    private TextView tv_awakeTime, tv_bedTime;
    private TimePickerDialog tmPicker;
    /**
     * Message codes handled by mHandler; each outcome of a device or server step is posted as one
     * of these.
     */
    final int SYnTimeTypeError = 0X1222;
    final int SYNSleepTime_SUCCESS = 0X1229;
    final int SynAutoSleepTIMEOUT = 0X1231;
    final int SynAutoSleepFAIL = 0X1233;
    final int SynAutoSleepToDevOK = 0X1232;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private HttpUtil mHttpUtil;

    /**
     * Set to 2 by initPresetSleepStatus; the save button only starts a device sync while it is 2.
     */
    private int setPageMode = 0;
    /**
     * Static, so the chosen times are shared by every instance of this fragment; once loaded or
     * picked they hold hours 0–23 and minutes 0–59, which keeps the byte casts in
     * sendOrderToDevice exact.
     */
    private static int sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH, sleep_awakeTimeM;
    private RelativeLayout layout_sleep_bedtime, layout_sleep_awakeTime;

    /**
     * Request code matched in onActivityResult for the enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1111;
    /**
     * 设定预设睡眠及自动睡眠到手环的命令类型(1--同步时间；9--预设睡眠)
     */
    private int orderType = 0x01;
    private int retValue = 0; // 用来标识是否成功发送0x01命令

    private boolean isSynAutoSleepSW = false; // 判断是否在同步预设睡眠时间

    public AdvancedActivity() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "----------->Create_View");
        // The view is built only on the first call; later calls return the same rootView, so the
        // handler, listeners and loaded times are set up once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.advanced_view, container, false);
            mHttpUtil = new HttpUtil(getActivity());
            findView();
            initPresetSleepStatus();
            // Source of the per-request code that ties a delayed timeout message to the request
            // that armed it.
            rand = new Random(25);
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case SYnTimeTypeError:// 时间同步失败
                            // Every case checks mIsBind, so outcomes arriving after onPause has
                            // unbound the service are dropped without touching the UI.
                            if (mIsBind) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                // Marking the exchange as answered makes a still pending timeout
                                // for it do nothing.
                                isAlreadyReturn = true;
                                closeProgressDiag();
                                AlertUtils.AlertTip(getActivity(), getString(R.string.tips),
                                        getString(R.string.setting_failed), getString(android.R.string.yes));
                            }
                            break;
                        // 上传成功了，才提示APP设置界面,成功修改预设的睡眠时间
                        case SYNSleepTime_SUCCESS:
                            if (mIsBind) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
                                        + String.format("%02d", sleep_awakeTimeM));
                                tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
                                        + String.format("%02d", sleep_bedTimeM));
                                // Preferences are written only here, after the server accepted the
                                // upload; picked times that fail to sync stay in the static fields
                                // but not in storage, so initPresetSleepStatus reloads the last
                                // confirmed values.
                                ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY",
                                        sleep_awakeTimeH);
                                ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY",
                                        sleep_awakeTimeM);
                                ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY",
                                        sleep_bedTimeH);
                                ConfigHelper
                                        .setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY", sleep_bedTimeM);
                                ConfigHelper.setSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY",
                                        cbxSleepSW.isChecked());
                                closeProgressDiag();
                                AlertUtils.AlertTip(getActivity(), getString(R.string.tips),
                                        getString(R.string.success), getString(android.R.string.yes));
                            }
                            break;
                        // 自动睡眠到腕表超时了
                        case SynAutoSleepTIMEOUT:

                            if (mIsBind && msg.arg1 == Randomcode) { // 传入验证码，与当前验证码比较，成功了就处理
                                // The code must match and the exchange must still be open: a
                                // timeout armed for request 4821 is ignored once request 137 has
                                // drawn a new code, and one whose request already ended in success
                                // or failure is ignored through isAlreadyReturn.
                                if (!isAlreadyReturn) {
                                    if (mBluetoothLeService != null) {
                                        mBluetoothLeService.close();
                                    }
                                    isAlreadyReturn = true;
                                    // The checkbox is reset to the last stored state, with its
                                    // listener suppressed, so the switch does not keep an
                                    // unconfirmed value.
                                    boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
                                            "AUTOSLEEP_SW_ITEM_KEY", 4);
                                    setAutoSleepSw(isAutoSleep);
                                    closeProgressDiag();
                                    // 提示修改睡眠时间失败
                                    AlertUtils.AlertTip(getActivity(), getString(R.string.tips),
                                            getString(R.string.setting_failed), getString(android.R.string.yes));
                                }
                            }
                            break;
                        case SynAutoSleepToDevOK: // 自动睡眠同步上传服务端
                            // Device acceptance does not set isAlreadyReturn, so the 15 s timeout
                            // armed in setAutoSleepToDevice can still fire while the upload is
                            // running.
                            if (mIsBind) {
                                // The server upload does network I/O, so it runs off the main
                                // thread. SetSleepTimeRunnable reports back through mHandler.
                                new Thread(SetSleepTimeRunnable).start();
                            }
                            break;
                        // 自动睡眠到腕表失败了
                        case SynAutoSleepFAIL:
                            if (mIsBind) {

                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                closeProgressDiag();
                                // 提示修改睡眠时间失败
                                AlertUtils.AlertTip(getActivity(), getString(R.string.tips),
                                        getString(R.string.setting_failed), getString(android.R.string.yes));
                            }
                            break;
                    }
                };
            };
            // MAC address of the paired device; setAutoSleepToDevice reads it again before each
            // connect.
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
            setListeners();

        }
        return rootView;
    }

    /**
     * 监听睡眠时间的变化
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One handler for the back button, the save button and both time rows, dispatched by
            // view id.
            int viewId = v.getId();
            switch (viewId) {
                case R.id.btn_left1:
                    // Back opens MainActivity with dateType set to the settings item, then
                    // finishes the host activity and plays the slide animation.
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "settings_item_key");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    break;

                // 提示是否保存预设时间
                case R.id.tv_save:
                    // The dialog has no as its cancel button and yes as its single other entry;
                    // the code treats position 0 as yes.
                    AlertView alertView = new AlertView(getString(R.string.tips), getResources().getString(
                            R.string.synPedometer), getString(android.R.string.no), new String[] { getString(
                            android.R.string.yes) }, null, getActivity(), AlertView.Style.Alert,
                            new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {// 点击事件回调方法
                                    Log.w(TAG, "position=" + position);
                                    if (position == 0) {
                                        // Only the preset sleep page (mode 2) syncs; on any other
                                        // mode yes just closes the dialog.
                                        if (setPageMode == 2) {
                                            setAutoSleepToDevice();
                                        }
                                    }
                                }
                            }).setCancelable(true).setOnDismissListener(new com.bigkoo.alertview.OnDismissListener() {
                        @Override
                        public void onDismiss(Object o) {
                            Log.w(TAG, "onDismiss=onDismiss");
                        }
                    });
                    alertView.show();
                    break;
                case R.id.layout_sleep_bedtime:
                    // Times can only be edited while the switch is on; with it off a tap does
                    // nothing.
                    boolean isShowTimePicker = cbxSleepSW.isChecked();
                    if (isShowTimePicker) {
                        // 24-hour picker seeded with the current bedtime; the chosen time only
                        // updates the static fields and the label, and reaches the device and
                        // storage only after a save.
                        tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Acts only while the picker view is shown, and clears
                                // isSynAutoSleepSW because the time changed without a sync.
                                if (view.isShown()) {
                                    isSynAutoSleepSW = false;
                                    sleep_bedTimeH = hourOfDay;
                                    sleep_bedTimeM = minute;
                                    tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
                                            + String.format("%02d", sleep_bedTimeM));
                                }
                            }
                        }, sleep_bedTimeH, sleep_bedTimeM, true) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing focus first makes any picker field still being edited
                                // lose focus before the base handler reads the picker and calls
                                // onTimeSet.
                                if (dialog instanceof TimePickerDialog) {
                                    ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                                }
                                super.onClick(dialog, which);
                            }
                        };
                        tmPicker.show();
                    }
                    break;
                case R.id.layout_sleep_wakeuptime:
                    isShowTimePicker = cbxSleepSW.isChecked();
                    if (isShowTimePicker) {
                        // Same flow as the bedtime picker, for the wake time fields.
                        tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                if (view.isShown()) {
                                    isSynAutoSleepSW = false;
                                    sleep_awakeTimeH = hourOfDay;
                                    sleep_awakeTimeM = minute;
                                    tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
                                            + String.format("%02d", sleep_awakeTimeM));
                                }
                            }
                        }, sleep_awakeTimeH, sleep_awakeTimeM, true) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog instanceof TimePickerDialog) {
                                    ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                                }
                                super.onClick(dialog, which);
                            }
                        };
                        tmPicker.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the widget fields from rootView; must run before initPresetSleepStatus and
     * setListeners, which use them.
     */
    private void findView() {
        tv_title = (TextView) rootView.findViewById(R.id.title);
        btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
        tv_save = (TextView) rootView.findViewById(R.id.tv_save);
        cbxSleepSW = (CheckBox) rootView.findViewById(R.id.btn_sleepsw);
        sv_sleepSet = (ScrollView) rootView.findViewById(R.id.sv_sleepSet);
        tv_awakeTime = (TextView) rootView.findViewById(R.id.tv_awakeTime);
        tv_bedTime = (TextView) rootView.findViewById(R.id.tv_bedtime);
        layout_sleep_bedtime = (RelativeLayout) rootView.findViewById(R.id.layout_sleep_bedtime);
        layout_sleep_awakeTime = (RelativeLayout) rootView.findViewById(R.id.layout_sleep_wakeuptime);

    }

    public void setListeners() {
        btn_left1.setOnClickListener(new ClickListener());
        layout_sleep_awakeTime.setOnClickListener(new ClickListener());
        layout_sleep_bedtime.setOnClickListener(new ClickListener());
        tv_save.setOnClickListener(new ClickListener());

        // Each user toggle asks for confirmation; changes made through setAutoSleepSw are skipped
        // via skipSleepSw so they open no dialog.
        cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!skipSleepSw) {
                    AlertView alertView = new AlertView(getString(R.string.tips), getResources().getString(
                            R.string.synPedometer), getString(android.R.string.no), new String[] { getString(
                            android.R.string.yes) }, null, getActivity(), AlertView.Style.Alert,
                            new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {// 点击事件回调方法
                                    Log.w(TAG, "position=" + position);
                                    // Yes pushes the new state to the device; cancel (-1) flips
                                    // the checkbox back, which setAutoSleepSw does without
                                    // reopening this dialog.
                                    if (position == 0) {
                                        setAutoSleepToDevice();
                                    } else if (position == -1) {
                                        setAutoSleepSw(!cbxSleepSW.isChecked());
                                    }
                                }
                            }).setCancelable(true).setOnDismissListener(new com.bigkoo.alertview.OnDismissListener() {
                        @Override
                        public void onDismiss(Object o) {
                            Log.w(TAG, "onDismiss=onDismiss");
                        }
                    });
                    alertView.show();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        // Stops the receiver from reacting before the service and receiver are released.
        Needresponse = false;
        // mIsBind makes the unbind and unregister run only after a matching bindLeService, so a
        // second onPause does not unregister twice.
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
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Rebinds each time the page returns, closes a dialog left from before the pause and marks
        // any earlier exchange as answered so its timeout is ignored.
        bindLeService();
        closeProgressDiag();
        isAlreadyReturn = true;
        super.onResume();
    }

    /**
     * Titles longer than 12 characters use 16 sp text, others 22 sp; a 13-character title gets 16.
     */
    private void setTitleName(String sti) {
        tv_title.setText(sti);
        if (sti.length() > 12) {
            tv_title.setTextSize(16);
        } else {
            tv_title.setTextSize(22);
        }
    }

    // 界面初始化的同时，初始化预设睡眠相关的控件
    private void initPresetSleepStatus() {
        setTitleName(getString(R.string.adseting_presetsleep_title));
        setPageMode = 2;
        btn_left1.setVisibility(View.VISIBLE);
        sv_sleepSet.setVisibility(View.VISIBLE);
        // The switch state is applied with the listener suppressed, so loading the page opens no
        // dialog.
        boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY",
                4);
        setAutoSleepSw(isAutoSleep);
        // If a stored value cannot be read as an Integer, all four fall back to a 23:00 bedtime
        // and a 07:00 wake time.
        try {
            sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY",
                    2);
            sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY",
                    2);
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY",
                    2);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY",
                    2);
        } catch (Exception e) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 00;
            sleep_awakeTimeH = 07;
            sleep_awakeTimeM = 00;
        }
        // A negative value in any field also resets all four to the defaults.
        if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 00;
            sleep_awakeTimeH = 07;
            sleep_awakeTimeM = 00;
        }

        tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
                + String.format("%02d", sleep_awakeTimeM));
        tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
                + String.format("%02d", sleep_bedTimeM));
    }

    /**
     * Sets skipSleepSw around setChecked because onCheckedChanged runs synchronously inside it;
     * the flag makes that call open no confirmation dialog.
     */
    private void setAutoSleepSw(boolean isAutoSleep) {
        skipSleepSw = true;
        if (isAutoSleep) {
            cbxSleepSW.setChecked(true);
        } else {
            cbxSleepSW.setChecked(false);
        }
        skipSleepSw = false;
    }

    /**
     * True between bindLeService and onPause; mHandler also uses it to drop results that arrive
     * after the page was paused.
     */
    private boolean mIsBind = false;

    public void bindLeService() {
        // The flag is set before binding, but mBluetoothLeService stays null until
        // onServiceConnected runs asynchronously, so a sync started before then skips the connect.
        mIsBind = true;
        Log.d(TAG, "bind le Service");
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works because BluetoothLeService hands out its LocalBinder to this
            // in-process binding.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };

    private Handler mHandler = null;
    private Random rand = null;
    /**
     * Code of the latest sync request, carried in arg1 of its timeout message.
     */
    private int Randomcode = 0;

    /**
     * Builds the frame for order 0, 1 or 9 and hands it to the service; with no service bound
     * nothing is sent.
     */
    private void sendOrderToDevice(int orderType) {
        if (mBluetoothLeService != null) {
            byte[] tempData = null;
            switch (orderType) {
                case 0:
                    tempData = new byte[] { 0x6E, 0x01, 0x03, 0x03, (byte) 0x8F };
                    break;
                case 1:// 同步时间
                    tempData = SendCode.SynTimeToZefit();
                    break;
                case 9:
                    // The four time bytes follow 0x6E, 0x01, 0x36: a window from 23:30 to 07:15
                    // becomes 0x17, 0x1E, 0x07, 0x0F; with the switch off they are all zero.
                    if (cbxSleepSW.isChecked()) {
                        tempData = new byte[] { 0x6E, 0x01, 0x36, (byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
                                (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM, (byte) 0x8F };
                    } else {
                        tempData = new byte[] { 0x6E, 0x01, 0x36, 0x00, 0x00, 0x00, 0x00, (byte) 0x8F };
                    }
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(tempData);
            Log.w(TAG, "预设睡眠要发送的命令是=" + NumberUtils.bytes2HexString(tempData) + "  " + orderType);
        }
    }

    /**
     * Reads only 6-byte replies whose first byte is 0x6E and third byte 0x01. A reply with fourth
     * byte 0x15 answers the time sync and triggers the pending orderType; one with fourth byte
     * 0x36 answers that order, and its fifth byte 0x00 means accepted.
     */
    private void parseBytesArray(byte[] sourceByte) {
        if (sourceByte.length == 6) {
            if (sourceByte[0] == 0x6E && sourceByte[2] == 0x01) {
                // With retValue 0 the first 0x15 reply sends the order whatever its status byte
                // and sets retValue to 1; after that an 0x15 reply needs status 0x00. For the
                // sleep sync retValue is already 1, so a nonzero status leaves the request to time
                // out.
                if (retValue == 0 && sourceByte[3] == 0x15) {
                    retValue = 1;
                    sendOrderToDevice(orderType);
                } else if (sourceByte[4] == 0x00 && sourceByte[3] == 0x15) {
                    // 时间同步应答成功后发送设置预设睡眠的命令
                    Log.e(TAG, "parseBytesArray时间同步成功  ：" + (orderType));
                    sendOrderToDevice(orderType);
                } else if (sourceByte[3] == 0x36) {
                    if (sourceByte[4] == 0x00) {
                        mHandler.sendEmptyMessage(SynAutoSleepToDevOK);
                    } else {
                        // A rejected order is posted as SynAutoSleepFAIL during a switch or save
                        // sync and as SYnTimeTypeError otherwise; both close the service and show
                        // the failure tip.
                        if (isSynAutoSleepSW) {
                            mHandler.sendEmptyMessage(SynAutoSleepFAIL);
                        } else {
                            mHandler.sendEmptyMessage(SYnTimeTypeError);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needresponse gates mGattUpdateReceiver; isAlreadyReturn records that the current exchange
     * has ended so its timeout is ignored.
     */
    private boolean Needresponse = false;
    private boolean isAlreadyReturn = false;
    // Handles various events fired by the Service.
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless a sync was started here (Needresponse) and
            // SynBlueToothDataService.isInAutoSynMode is false.
            if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {
                Log.d(TAG, "--Not Need Response");
                return;
            }
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // 获取到的是断开连接的状态
                Log.d(TAG, "DisConnected......................");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // 连接驱动服务--->同步时间
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                // On service discovery a requested sync begins with the time sync (order 1), and
                // its reply in parseBytesArray then sends orderType. retValue is 1 for any
                // orderType other than 2, so for the sleep order (9) only a time sync reply with
                // status 0x00 goes on.
                if (isNeedConnect) {
                    retValue = 0;
                    Log.d(TAG, "<<<==orderType:" + orderType);
                    if (orderType == 2) {
                        retValue = 0;
                    } else {
                        retValue = 1;
                    }
                    sendOrderToDevice(1);
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] sourceByte = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                Log.e(TAG, "预设睡眠获取到的数据=" + NumberUtils.bytes2HexString(sourceByte));
                parseBytesArray(sourceByte);
            }
        }
    };
    /**
     * Runs on a worker thread started by mHandler and posts one message back to mHandler, either
     * SYNSleepTime_SUCCESS or SynAutoSleepFAIL.
     */
    Runnable SetSleepTimeRunnable = new Runnable() {
        HttpResDataService resDataService;

        @Override
        public void run() {
            // 上传预设睡眠时间到服务器
            Log.d(TAG, "--SetSleepTimeRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            Context context = getActivity().getApplicationContext(); // the page may be gone when the server answers
            pu.initResRawPropFile(AdvancedActivity.this.getActivity(), R.raw.server);
            // The endpoint comes from the raw server properties, with the literal as the fallback
            // when the key is absent.
            String url = pu.getPropsObj().getProperty("server.set_sleeptime",
                    "http://server.example/api/sport-info/target/set");
            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
            String watchId = ConfigHelper.GetBind_DN(getActivity());
            Log.d(TAG, "请求地址：" + url);
            // Status is 1 when the switch is on, else 0; a 23:00 to 07:00 window with the switch
            // on sends startTime=23:00&endTime=07:00&status=1 after the user and watch ids.
            String status = "0";
            if (cbxSleepSW.isChecked()) {
                status = "1";
            }
            String params = "userId=" + uid + "&watchId=" + watchId
                    + "&startTime="
                    + String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM)
                    + "&endTime="
                    + String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM)
                    + "&status=" + status;
            Log.d(TAG, "请求Params：" + params);
            int respondStatus = mHttpUtil.httpReq(method, url, params);
            String respondBody = mHttpUtil.httpResponseResult;
            resDataService = new HttpResDataService(context);
            // commonParse gets 200 as the expected code; only a result of 0 counts as success, and
            // any other value reports a failure.
            int result = resDataService.commonParse(respondStatus, respondBody, "200");
            Log.i(TAG, "------------->>>:" + result);
            switch (result) {
                case 0: // 上传成功
                    // Posting to mHandler brings the result back to the main thread.
                    mHandler.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
                    break;

                default:
                    mHandler.obtainMessage(SynAutoSleepFAIL, "BingNO!").sendToTarget();
                    break;
            }
        }
    };

    private boolean isNeedConnect = false;

    /**
     * Milliseconds after which a sleep sync with no answer is treated as failed.
     */
    private static final long MAXSYNTIME = 15000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Returns without calling super when the user declined the enable-Bluetooth prompt.
            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created on the first sync and reused by later ones.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Does nothing when no dialog was ever created; onResume and each handler outcome call it.
     */
    private void closeProgressDiag() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
    }

    private void setAutoSleepToDevice() {
        // Only a device that PublicData reports as bound starts a sync; otherwise no dialog,
        // connect or timeout happens.
        PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
        if (PublicData.BindingPedometer) {
            isSynAutoSleepSW = true;
            // 弹出动画同步
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(getActivity(), null,
                        getString(R.string.syndata), true, true);
            } else {
                mProgressDialog.show();
            }
            // Touches outside do not close the dialog, which stays until an outcome or the timeout
            // closes it.
            mProgressDialog.setCanceledOnTouchOutside(false);
            // isAlreadyReturn is cleared so the coming timeout may fire, also when the service
            // connection is not up yet.
            isAlreadyReturn = false;
            // 再次连接并同步时间
            if (mBluetoothLeService != null) {
                // orderType 9 is the order parseBytesArray sends once the time sync is answered.
                orderType = 9;
                // isNeedConnect and Needresponse make the receiver start the time sync once the
                // connection's services are discovered.
                isNeedConnect = true;
                Needresponse = true;
                mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
                BluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress);
                // Each request that connects draws a fresh code from 0 to 9999.
                Randomcode = rand.nextInt(10000);
            }
            // The timeout is armed for each sync attempt, 15 s later, and fails the attempt unless
            // an outcome has set isAlreadyReturn first.
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = SynAutoSleepTIMEOUT;
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);
        }
    }
}
