/*
 * Stands in for the parts of the Android host that Robolectric leaves to the test, and for the
 * sign-in screen that is not part of this code: Bluetooth switched on, BluetoothLeService served to
 * bindService, the pedometer stand-in reset, and the first account of the web server stand-in
 * signed in (its id, e-mail and account id put where the pages read them).
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.ConfigHelper;

public class Host {

    public static void prepare(Application app, WebServer server) {
        ShadowPedometerGatt.reset();
        BluetoothLeService.NeedSynTime = true;
        Shadows.shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BluetoothLeService.class), new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
        String[] account = server.accounts().get(0);
        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", account[0]);
        ConfigHelper.setSharePref(app, "setting", "CURRENT_REGID_ITEM", account[0]);
        ConfigHelper.setSharePref(app, "setting", "CURRENT_EMAIL_ITEM1", account[1]);
    }
}
