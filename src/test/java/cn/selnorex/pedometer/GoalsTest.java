/*
 * Checks how goal edits on the goals settings page reach the bound pedometer, the test server and
 * shared preferences. Each test turns a wheel row through pick, answers the sync question and then
 * compares three things: the frames ShadowPedometerGatt reports as accepted, the server's stored
 * fields and the int preferences. Steps, calories and distance go to the device and then the
 * server. Sleep goes only to the server. A goal is kept locally only after the server accepts it.
 */
package cn.selnorex.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.TabGoalsActivity;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GoalsTest extends AppTest {

    /**
     * Narrows each int to a byte, so the expected frames can be written as 0x8F and other values
     * above 127 without a cast on each one.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** The commands the pedometer acknowledges from now on, in order. */
    private List<Integer> acks() {
        // The receiver adds byte 3 of every ACTION_DATA_AVAILABLE payload to the list, so the list
        // only holds broadcasts sent after this call.
        final List<Integer> acks = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // The & 0xFF turns a signed byte back into 0..255: (byte) 0xA2 is -94 and becomes
                // 162, which equals the int 0xA2 in the assertions.
                acks.add(i.getByteArrayExtra(BluetoothLeService.EXTRA_DATA)[3] & 0xFF);
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
        return acks;
    }

    /** Opens the wheel of this row, turns it by steps and saves it, which asks to sync. */
    private void pick(MainActivity page, int row, int steps) {
        // idle lets the wheel popup opened by the row tap appear before pick looks for its wheel.
        page.findViewById(row).performClick();
        idle();
        pick(R.id.WheelSave, new int[] {R.id.wheel_popup_wheel}, steps);
    }

    @Test
    public void stepsGoalGoesToThePedometerThenTheServerAndIsStored() throws Exception {
        bindPedometer();
        MainActivity page = open("settings_goals_item_key");
        pick(page, R.id.rl_step, 3);                       // 7000 -> 10000
        assertEquals(app.getString(R.string.synPedometer), alertMessage());
        // Registered before the positive click, so the acknowledgements produced by this sync are
        // caught.
        List<Integer> acks = acks();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(R.string.success);
        // acknowledged in turn: steps, calories, distance
        assertEquals(Arrays.asList(0x0D, 0xA2, 0xA2), acks.subList(acks.size() - 3, acks.size()));

        // 10000 is 0x2710, written little-endian as 10 27 00 00 between the command 0x0D and the
        // closing 0x8F. The distance frame works the same way: 5000 is 0x1388, sent as 88 13 00 00
        // after sub-byte 2.
        assertArrayEquals(bytes(0x6E, 1, 0x0D, 0x10, 0x27, 0, 0, 0x8F), ShadowPedometerGatt.lastAccepted(0x0D));
        // distance (5 km = 5000 m) follows the accepted calorie frame on command A2
        assertArrayEquals(bytes(0x6E, 1, 0xA2, 2, 0x88, 0x13, 0, 0, 0x8F), ShadowPedometerGatt.lastAccepted(0xA2));
        // The upload runs after the device frames and does not block, so the test waits for the
        // stored field before reading the others.
        waitFor(() -> server.stored(userId).containsKey("stepsTarget"));
        Map<String, String> s = server.stored(userId);
        assertEquals("10000", s.get("stepsTarget"));
        assertEquals("350", s.get("caloriesTarget"));
        assertEquals("5", s.get("distanceTarget"));
        assertEquals("8", s.get("sleepTarget"));
        // Each goal is kept twice: as text on the server and as an int preference, read here with
        // type 2.
        assertEquals(10000, pref("total_target_steps_key", 2));
        assertEquals(350, pref("total_target_calories_key", 2));
        assertEquals(5, pref("total_target_distance_key", 2));
        assertEquals(8, pref("total_target_sleep_key", 2));
    }

    @Test
    public void sleepGoalGoesOnlyToTheServer() throws Exception {
        bindPedometer();
        MainActivity page = open("settings_goals_item_key");
        pick(page, R.id.rl_sleep, 1);                       // 8 -> 9 h, no question asked
        waitForAlert(R.string.success);

        assertEquals("9", server.stored(userId).get("sleepTarget"));
        assertNull(server.stored(userId).get("stepsTarget"));
        // Neither device command has an accepted frame, so the sleep goal sent nothing to the
        // pedometer.
        assertNull(ShadowPedometerGatt.lastAccepted(0x0D));
        assertNull(ShadowPedometerGatt.lastAccepted(0xA2));
        assertEquals(9, pref("total_target_sleep_key", 2));

        // refused by the server (unknown user): failure alert, the stored goal stays
        ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "nobody");
        pick(page, R.id.rl_sleep, 1);
        waitForAlert(R.string.setting_failed);
        // The local sleep goal is still 9, because it changes only after the server accepts the
        // new value.
        assertEquals(9, pref("total_target_sleep_key", 2));
    }

    @Test
    public void goalFramesAndChainRules() throws Exception {
        // Little-endian traces: 99999 = 0x01869F gives 9F 86 01 00. 350 = 0x015E gives 5E 01 00 00
        // under sub-byte 1. 65536 = 0x10000 gives 00 00 01 00 under sub-byte 2.
        assertArrayEquals(bytes(0x6E, 1, 0x0D, 0x9F, 0x86, 1, 0, 0x8F), TabGoalsActivity.GetStepsBytes(99999));
        assertArrayEquals(bytes(0x6E, 1, 0xA2, 1, 0x5E, 1, 0, 0, 0x8F), TabGoalsActivity.GetCalorieBytes(350));
        assertArrayEquals(bytes(0x6E, 1, 0xA2, 2, 0x00, 0x00, 0x01, 0, 0x8F), TabGoalsActivity.GetDistanceBytes(65536));

        // no pedometer bound: "yes" sends and stores nothing
        ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 100000);
        ConfigHelper.setSharePref(app, "setting", "heightunit", "0");
        MainActivity page = open("settings_goals_item_key");
        // Turning the distance wheel two rows back moves the goal from 5 to 3, shown in miles
        // because heightunit is "0".
        pick(page, R.id.rl_distance, -2);                   // 5 -> 3 miles
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertNull(alertMessage());                         // no sync dialog either
        assertNull(ShadowPedometerGatt.lastAccepted(0xA2));
        assertNull(server.stored(userId).get("stepsTarget"));
        // -1 is the int default for a missing key, so the distance goal was not stored.
        assertEquals(-1, pref("total_target_distance_key", 2));

        // bound: 100000 steps reach the device as 99999 (stored as 100000), 3 miles as 4828 m
        bindPedometer();
        // Saving again asks the same question with the values still on the page, this time with a
        // pedometer bound.
        page.findViewById(R.id.tv_save).performClick();
        idle();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(R.string.success);
        assertArrayEquals(TabGoalsActivity.GetStepsBytes(99999), ShadowPedometerGatt.lastAccepted(0x0D));
        // 3 miles reach the device as 4828 m (3 × about 1609.3), while the preference keeps the
        // shown value 3.
        assertArrayEquals(TabGoalsActivity.GetDistanceBytes(4828), ShadowPedometerGatt.lastAccepted(0xA2));
        assertEquals(100000, pref("total_target_steps_key", 2));
        assertEquals(3, pref("total_target_distance_key", 2));
    }
}
