/*
 * Robolectric tests that bind and unbind a pedometer through the real screens in order: the
 * settings list, then SetUpDeviceActivity, TurnOnBluetoothActivity and DeviceSearchingActivity.
 * Robolectric does not launch started activities by itself, so each one is built from the intent
 * its caller recorded. The binding is kept in the "setting" preferences as MAC_KEY and
 * CURRENT_BIND_ID_ITEM, and also in PublicData.BindingPedometer, and the tests check all three.
 * Unbinding calls the test web server, so one test also covers the server refusing and the server
 * being unreachable.
 */
package cn.selnorex.pedometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.DeviceSearchingActivity;
import cn.selnorex.pedometer.activity.SetUpDeviceActivity;
import cn.selnorex.pedometer.activity.TurnOnBluetoothActivity;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTest {

    /** The shown view whose text is this (a row or a button without an id). */
    private static View withText(View view, String text) {
        // Searches depth first and returns the first TextView in child order whose text matches; a
        // button qualifies because it is a TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Putting the instanceof test in the loop condition stops a leaf view at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Builds the activity the given one started last, as the system would. */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // started activity in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume; the idle lets posted work
        // finish before the test goes on.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    private void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private String mac() {
        return (String) ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1);
    }

    @Test
    public void bindThroughTheSearchScreenThenUnbindThroughTheServer() throws Exception {
        Activity settings = open("settings_item_key");
        withText(settings.getWindow().getDecorView(), app.getString(R.string.device_title)).performClick();
        ActivityController<SetUpDeviceActivity> setUp = next(settings, SetUpDeviceActivity.class);
        setUp.get().findViewById(R.id.bt_bind).performClick();
        ActivityController<TurnOnBluetoothActivity> turnOn = next(setUp.get(), TurnOnBluetoothActivity.class);
        withText(turnOn.get().getWindow().getDecorView(), app.getString(R.string.next)).performClick();
        DeviceSearchingActivity search = next(turnOn.get(), DeviceSearchingActivity.class).get();

        ListView list = (ListView) search.findViewById(R.id.device_list);
        // The list should hold only the one device the GATT shadow reports, shown as its name, a
        // newline, then its address.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ShadowPedometerGatt.NAME + "\n" + ShadowPedometerGatt.ADDRESS, list.getAdapter().getItem(0));
        // Tapping the row stores the address and name, sets the flag and finishes the search
        // screen at once, without waiting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(ShadowPedometerGatt.ADDRESS, mac());
        assertEquals(ShadowPedometerGatt.NAME, ConfigHelper.GetBind_DN(app));
        assertTrue(PublicData.BindingPedometer);
        assertTrue(search.isFinishing());
        // Pausing and resuming the earlier screens makes them react to the new binding: the
        // Bluetooth screen finishes and the setup screen shows Remove instead of Bind.
        turnOn.pause().resume();
        assertTrue(turnOn.get().isFinishing());
        setUp.pause().resume();
        assertEquals(View.VISIBLE, setUp.get().findViewById(R.id.bt_remove).getVisibility());
        assertEquals(View.GONE, setUp.get().findViewById(R.id.bt_bind).getVisibility());

        setUp.get().findViewById(R.id.bt_remove).performClick();
        // Confirming the alert sends the unbind request; waitForToast keeps polling while the
        // request and the server run.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.unbinding_success);
        assertTrue(setUp.get().isFinishing());   // replaced by the unbound screen
        // A successful unbind stores both keys as empty strings rather than removing them, so they
        // read "" and not null.
        assertEquals("", mac());
        assertEquals("", ConfigHelper.GetBind_DN(app));
        assertFalse(PublicData.BindingPedometer);
    }

    @Test
    public void anUnbindTheServerRefusesOrCannotReachKeepsTheBinding() throws Exception {
        bindPedometer();
        SetUpDeviceActivity setUp = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
        // An unknown user id makes the server refuse the unbind, so the failure toast appears and
        // the stored address stays.
        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "no-such-user");
        setUp.findViewById(R.id.bt_remove).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.setting_failed);
        assertEquals(ShadowPedometerGatt.ADDRESS, mac());

        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
        // With the server stopped the request cannot connect, so the network error toast appears
        // and the binding is kept, the in-memory flag included.
        server.stop();
        setUp.findViewById(R.id.bt_remove).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.NetWorkError);
        assertEquals(ShadowPedometerGatt.ADDRESS, mac());
        assertTrue(PublicData.BindingPedometer);
    }
}
