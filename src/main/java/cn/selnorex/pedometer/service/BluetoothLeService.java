package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.SendCode;

import java.util.UUID;

/**
 * Bluetooth LE GATT client for the pedometer. The pages bind it, call connect(address) and send
 * their frames once ACTION_GATT_SERVICES_DISCOVERED arrives; every notification of the pedometer
 * comes back as ACTION_DATA_AVAILABLE with the bytes in EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "cn.avitor.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "cn.avitor.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "cn.avitor.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_TIMEOUT = "cn.avitor.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
    public final static String ACTION_DATA_AVAILABLE = "cn.avitor.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "cn.avitor.selnorex.pedometer.service.EXTRA_DATA";

    /** The pedometer's service, the characteristic frames are written to, and the one it notifies on. */
    public final static UUID UUID_PEDOMETER_SERVICE = UUID.fromString("895b0729-f1a3-40fa-83a9-a74342435390");
    public final static UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("895b0729-f1a3-40fa-83a9-a74342435391");
    public final static UUID UUID_NOTIFY_CHARACTERISTIC = UUID.fromString("895b0729-f1a3-40fa-83a9-a74342435392");
    /** Standard Client Characteristic Configuration descriptor. */
    public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** While set, the time sync frame is sent as soon as the services are ready. Pages clear it before connecting. */
    public static boolean NeedSynTime = true;

    /** A connection that has not reached its services within this time is reported as ACTION_GATT_TIMEOUT. */
    private static final long CONNECT_TIMEOUT = 8000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private boolean mConnected = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "connection timeout");
            broadcastUpdate(ACTION_GATT_TIMEOUT);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server, discovering services");
                mConnected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                mConnected = false;
                mHandler.removeCallbacks(mTimeoutRunnable);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_PEDOMETER_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "pedometer service not found, status " + status);
                return;
            }
            // Notifications are on once the descriptor write is confirmed (onDescriptorWrite).
            BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_NOTIFY_CHARACTERISTIC);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                mHandler.removeCallbacks(mTimeoutRunnable);
                if (NeedSynTime) {
                    sendDataToPedometer(SendCode.SynTimeToZefit());
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        // Only this form is overridden: the API 33 form (gatt, characteristic, value) calls it by
        // default, so each notification is broadcast once.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (UUID_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                Log.d(TAG, "received " + NumberUtils.bytes2HexString(data));
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, data);
                sendBroadcast(intent);
            }
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Connects to the device at address. Callers run it from worker threads too. A connect to the
     * device already connected discovers its services again, so a fresh
     * ACTION_GATT_SERVICES_DISCOVERED follows.
     *
     * @return false if the connection could not be started.
     */
    public synchronized boolean connect(final String address) {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "BluetoothAdapter not available or bad address: " + address);
            return false;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Using the existing mBluetoothGatt, connected=" + mConnected);
            return mConnected ? mBluetoothGatt.discoverServices() : mBluetoothGatt.connect();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mConnected = false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        Log.d(TAG, "Trying to create a new connection to " + address);
        return mBluetoothGatt != null;
    }

    /** Ends the link; ACTION_GATT_DISCONNECTED follows. */
    public synchronized void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /** Releases the connection; the next connect() starts a new one. */
    public synchronized void close() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnected = false;
    }

    /** Writes one frame to the pedometer's write characteristic; nothing is sent before its service is discovered. */
    @SuppressWarnings("deprecation")
    public synchronized void sendDataToPedometer(byte[] data) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "not connected, frame dropped");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_PEDOMETER_SERVICE);
        if (service == null) {
            Log.w(TAG, "pedometer service not discovered, frame dropped");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_GATT_TIMEOUT);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
