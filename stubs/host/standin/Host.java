/*
 * Stands in for the parts of the Android host that Robolectric leaves to the test, and for the
 * sign-in screen that is not part of this code: Bluetooth switched on, BluetoothLeService served to
 * bindService, the pedometer stand-in reset, and the first account of the web server stand-in
 * signed in (its id, e-mail and account id, and its profile from accounts.csv, put where the pages
 * read them, in the types and formats that the profile page's Save writes).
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
        String[] birthday = account[7].split("-");
        Object[] signedIn = {"CURRENT_USERID_ITEM", account[0], "CURRENT_REGID_ITEM", account[0],
                "CURRENT_EMAIL_ITEM1", account[1], "CURRENT_NAME_ITEM", account[3], "SEX_ITEM", "male".equals(account[4]),
                "info_height", account[5], "info_weight", account[6], "heightunit", "1", "weightunit", "1",
                "HEIGHT_ITEM", (int) Float.parseFloat(account[5]), "WEIGHT_ITEM", (int) Float.parseFloat(account[6]),
                "YEAR_ITEM", Integer.parseInt(birthday[0]), "MONTH_ITEM", Integer.parseInt(birthday[1]),
                "DAY_ITEM", Integer.parseInt(birthday[2])};
        for (int i = 0; i < signedIn.length; i += 2) {
            ConfigHelper.setSharePref(app, "setting", (String) signedIn[i], signedIn[i + 1]);
        }
    }
}
