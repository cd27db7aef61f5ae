/*
 * Checks the preset sleep times on the advanced settings page. Times chosen in TimePickerDialogs
 * go first to the pedometer as a command 0x36 frame and then to the server. Only after both accept
 * are they written to the SLEEP_* and AUTOSLEEP_SW_ITEM_KEY preferences. setTime and saveYes drive
 * the page as a user would. The tests cover success, a server refusal, leaving the page during the
 * upload, and a device that never answers.
 */
package cn.selnorex.pedometer;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.utils.ConfigHelper;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PresetSleepTest extends AppTest {

    private static final String PAGE = "settings_advanced_settings_item_key";

    /** Taps a time row and sets the time in its picker (when one opens), then OK. */
    private void setTime(MainActivity page, int row, int hour, int minute) {
        // as a finger does: in touch mode no field of the picker holds the keyboard focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // getLatestDialog keeps returning the last dialog shown, so the dialog before the tap is
        // remembered to tell a newly opened picker from an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(row).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // When the sleep switch is off the row opens no picker, and the shown time is left as it
        // was.
        if (picker != before && picker instanceof TimePickerDialog) {
            ((TimePickerDialog) picker).updateTime(hour, minute);
            ((TimePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private void saveYes(MainActivity page) {
        page.findViewById(R.id.tv_save).performClick();
        idle();
        // Confirms the save question. The caller waits for the result alert that follows.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void presetTimesGoToThePedometerThenTheServerThenPreferences() throws Exception {
        bindPedometer();
        ConfigHelper.setSharePref(app, "setting", "AUTOSLEEP_SW_ITEM_KEY", true);
        MainActivity page = open(PAGE);
        setTime(page, R.id.layout_sleep_bedtime, 22, 30);
        setTime(page, R.id.layout_sleep_wakeuptime, 6, 45);
        assertEquals("22:30", ((TextView) page.findViewById(R.id.tv_bedtime)).getText().toString());
        assertEquals("06:45", ((TextView) page.findViewById(R.id.tv_awakeTime)).getText().toString());
        // Still -1, the missing-int default: choosing times alone stores nothing.
        assertEquals(-1, pref("SLEEP_BEDTIMEH_KEY", 2));

        saveYes(page);
        waitForAlert(R.string.success);
        // A command 0x15 frame was also accepted during this flow.
        assertNotNull(ShadowPedometerGatt.lastAccepted(0x15));
        // The times travel as plain bytes in order bedtime hour, bedtime minute, wake hour, wake
        // minute: 22, 30, 6, 45.
        assertArrayEquals(new byte[] { 0x6E, 1, 0x36, 22, 30, 6, 45, (byte) 0x8F }, ShadowPedometerGatt.lastAccepted(0x36));
        Map<String, String> watch = server.stored(userId, ShadowPedometerGatt.NAME);
        assertEquals("22:30", watch.get("startTime"));
        assertEquals("06:45", watch.get("endTime"));
        // sleepStatus "1" matches the switch stored on before the page opened.
        assertEquals("1", watch.get("sleepStatus"));
        assertEquals(22, pref("SLEEP_BEDTIMEH_KEY", 2));
        assertEquals(30, pref("SLEEP_BEDTIMEM_KEY", 2));
        assertEquals(6, pref("SLEEP_AWAKETIMEH_KEY", 2));
        assertEquals(45, pref("SLEEP_AWAKETIMEM_KEY", 2));
    }

    @Test
    public void nothingIsSavedUntilThePedometerAndTheServerBothAccept() throws Exception {
        bindPedometer();
        MainActivity page = open(PAGE);                        // switch stored off, times 23:00-07:00
        CheckBox sw = (CheckBox) page.findViewById(R.id.btn_sleepsw);
        setTime(page, R.id.layout_sleep_bedtime, 21, 0);       // switch off: no picker
        assertEquals("23:00", ((TextView) page.findViewById(R.id.tv_bedtime)).getText().toString());

        // the pedometer accepts, the server refuses (unknown user)
        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "nobody");
        // Tapping the switch brings up the same save question that the save button does.
        sw.performClick();
        idle();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(R.string.setting_failed);
        // The device received the page's times 23:00-07:00 even though the upload then failed.
        assertArrayEquals(new byte[] { 0x6E, 1, 0x36, 23, 0, 7, 0, (byte) 0x8F }, ShadowPedometerGatt.lastAccepted(0x36));
        // The refusal left both the times (-1) and the switch preference (false) unsaved.
        assertEquals(-1, pref("SLEEP_BEDTIMEH_KEY", 2));
        assertFalse((Boolean) pref("AUTOSLEEP_SW_ITEM_KEY", 4));

        // both accept: switch and times are saved
        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
        // With the known user id restored, saving again stores the switch as on together with the
        // page's times.
        saveYes(page);
        waitForAlert(R.string.success);
        assertTrue((Boolean) pref("AUTOSLEEP_SW_ITEM_KEY", 4));
        assertEquals(23, pref("SLEEP_BEDTIMEH_KEY", 2));
        assertEquals(7, pref("SLEEP_AWAKETIMEH_KEY", 2));
    }

    @Test
    public void leavingThePageBeforeTheServerAnswersCrashesNothing() throws Exception {
        bindPedometer();
        // A one-element array lets the handler lambda record an exception thrown on another
        // thread.
        final Throwable[] crash = new Throwable[1];
        // Any uncaught exception, on any thread, is recorded here rather than only ending that
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Built through a controller, so the test can pause, stop and destroy the page itself.
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("dateType", PAGE)).setup();
        idle();
        synchronized (server) {   // the server answers only once the page is gone
            saveYes(page.get());
            waitFor(() -> ShadowPedometerGatt.lastAccepted(0x36) != null);
            idle();
            Thread.sleep(300);    // the upload is waiting for the server
            // The page is destroyed while the lock is still held, so the server's answer can only
            // be handled after the page is gone.
            page.pause().stop().destroy();
        }
        // After the upload lands, the short sleep gives the reply handling time to run, and to
        // crash if it would.
        waitFor(() -> server.stored(userId, ShadowPedometerGatt.NAME) != null);
        Thread.sleep(300);
        // Restores the default handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void timeoutPutsTheSwitchBack() throws Exception {
        bindPedometer();
        // No device answers at this address, so no frame is ever accepted.
        ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:FF:EE:00:00:99");   // no device answers
        MainActivity page = open(PAGE);
        CheckBox sw = (CheckBox) page.findViewById(R.id.btn_sleepsw);
        sw.performClick();
        idle();
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        // At 13 s of main-looper time the switch is still on and no failure is shown. At 16 s the
        // timeout has fired, so the limit lies between 13 and 16 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(sw.isChecked());
        assertNotEquals(app.getString(R.string.setting_failed), alertMessage());   // still waiting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The timeout turns the switch back off, shows the failure alert and saves nothing.
        assertFalse(sw.isChecked());
        assertEquals(app.getString(R.string.setting_failed), alertMessage());
        assertNull(ShadowPedometerGatt.lastAccepted(0x36));
        assertFalse((Boolean) pref("AUTOSLEEP_SW_ITEM_KEY", 4));
    }
}
