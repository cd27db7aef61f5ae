package cn.selnorex.pedometer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.utils.ConfigHelper;
import kankan.wheel.widget.WheelView;
import standin.Host;
import standin.ShadowPedometerGatt;
import standin.WebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test with the web server and pedometer stand-ins and the first account signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected WebServer server;
    protected String userId;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WebServer.start();
        Host.prepare(app, server);
        userId = server.accounts().get(0)[0];
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** MainActivity opened with this dateType, as the settings list and the return buttons open it. */
    protected MainActivity open(String dateType) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", dateType);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected void bindPedometer() {
        ConfigHelper.setSharePref(app, "setting", "MAC_KEY", ShadowPedometerGatt.ADDRESS);
        ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", ShadowPedometerGatt.NAME);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper while the pages' worker threads and the server answer. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    protected String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for an alert with this message. */
    protected void waitForAlert(final int message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(message).equals(alertMessage());
            }
        });
    }

    /** Taps a button of the latest AlertView/alert: BUTTON_POSITIVE is "yes", BUTTON_NEGATIVE "no". */
    protected void clickAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The root view of the shown popup that holds this view id. */
    protected View popup(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.isShown() && root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("no popup with " + id);
    }

    protected Object pref(String key, int type) {
        return ConfigHelper.getSharePref(app, "setting", key, type);
    }

    /** Turns the wheels of the shown popup by these steps, then taps its button (Save or Cancel). */
    protected void pick(int button, int[] wheels, int... steps) {
        for (int i = 0; i < wheels.length; i++) {
            scroll((WheelView) popup(button).findViewById(wheels[i]), steps[i]);
        }
        popup(button).findViewById(button).performClick();
        idle();
    }

    /** Turns a wheel by steps items as a user does with the keys (negative: back). */
    protected void scroll(WheelView wheel, int steps) {
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
