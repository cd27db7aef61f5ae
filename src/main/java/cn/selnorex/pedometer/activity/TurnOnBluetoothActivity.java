/*
 * Asks the user to turn Bluetooth on before a device search, then opens DeviceSearchingActivity.
 * The next button checks the adapter. If there is no adapter it shows a toast. If Bluetooth is off
 * it starts the system enable request, and onActivityResult either shows a toast or opens the
 * search. If Bluetooth is already on it opens the search directly. The activity sits in
 * AppManager.activityStack from create to destroy, and it finishes itself on resume once
 * PublicData.BindingPedometer is set.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.utils.AppManager;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

public class TurnOnBluetoothActivity extends Activity {
	
	private static final String TAG = "TurnOnBluetoothActivity";
	/**
	 * Links the enable request started in btn_next_clicked to its answer in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 111;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turn_on_bluetooth_view);
		
		AppManager.activityStack.add(this);
		initView();
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.binddevice);
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:"+language);
		// Only an English locale swaps the binddevice title for device_searching_en; every other
		// language keeps the title set just above.
		if("en".equals(language)){
			title.setText(getString(R.string.device_searching_en));
		}
	}
	@Override	    
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean result;
        // Back is routed to the same finish as the return button, and returning true consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            btn_return_clicked(null);  
            result = true;  
        } else {  
            result = super.onKeyDown(keyCode, event);  
        }
        return result;  
    }
	public void btn_return_clicked(View view) {
		finish();
	}

	public void btn_next_clicked(View view) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			Intent mIntent = new Intent(this, DeviceSearchingActivity.class);
			startActivity(mIntent);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		// When a binding has started elsewhere, coming back to this screen closes it instead of
		// showing it again.
		if(PublicData.BindingPedometer)
			finish();
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			// Only an accepted enable request moves on to the search; other results fall through
			// to super.
			if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK){			
				Intent mIntent = new Intent(this, DeviceSearchingActivity.class);
				startActivity(mIntent);
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}

}
