/*
 * Starts an LE scan when created and stops it on destroy. Each named device not yet seen is
 * appended to mDevices and, as a "name\naddress" line, to the adapter, so the two lists share
 * positions. A tap looks the device up by its list position, stores its address and name in the
 * "setting" preferences, sets the shared PublicData binding fields and finishes.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and lists them by name and address. Tapping one binds it and
 * closes the screen, so TurnOnBluetoothActivity closes itself on resume and SetUpDeviceActivity
 * shows the unbind button.
 */
public class DeviceSearchingActivity extends Activity {

    private static final String TAG = "DeviceSearchingActivity";

    private BluetoothLeScanner mScanner;
    /**
     * Kept in step with mAdapter: row n of the list is mDevices.get(n), which onItemClick relies
     * on.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_searching_view);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bind(mDevices.get(position));
            }
        });
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
    }

    /**
     * Runs for each advertisement, so one device reports many times; the contains check, which
     * compares devices by address, keeps one row per device.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A pedometer always advertises its name, which is its watch id.
            if (device.getName() == null || mDevices.contains(device)) {
                return;
            }
            mDevices.add(device);
            mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    };

    private void bind(BluetoothDevice device) {
        Log.d(TAG, "bind " + device.getName() + " " + device.getAddress());
        ConfigHelper.setSharePref(this, "setting", "MAC_KEY", device.getAddress());
        ConfigHelper.setSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", device.getName());
        // The device type is the name's part before '-', e.g. "L28" for "L28-0A1B".
        PublicData.mSelectDeviceType = device.getName().split("-")[0];
        // The bound type is set to the selected one; a name without '-' gives the whole name as
        // the type.
        PublicData.mBindDeviceType = PublicData.mSelectDeviceType;
        PublicData.BindingPedometer = true;
        finish();
    }

    /**
     * Leaves without binding anything; the scan is still stopped in onDestroy.
     */
    public void btn_return_clicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan begun in onCreate by passing the same callback object, which is how the
        // scanner identifies it.
        mScanner.stopScan(mScanCallback);
        super.onDestroy();
    }
}
