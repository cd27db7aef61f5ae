/*
 * Walks every row of the settings list. Each row must start MainActivity with its key in
 * "dateType", that page must show the expected fragment in tab_content, and its back button must
 * return to "settings_item_key". KEYS, PAGES and BACK are parallel arrays indexed by row position.
 */
package cn.selnorex.pedometer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.AboutAppActivity;
import cn.selnorex.pedometer.activity.AdvancedActivity;
import cn.selnorex.pedometer.activity.BaseSettingActivity;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.NotificationActivity;
import cn.selnorex.pedometer.activity.SetUpDeviceActivity;
import cn.selnorex.pedometer.activity.TabGoalsActivity;
import cn.selnorex.pedometer.fragment.TimeFormatSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsListTest extends AppTest {

    /**
     * A null key marks the row that opens SetUpDeviceActivity directly; PAGES and BACK hold null
     * and 0 at that index.
     */
    private static final String[] KEYS = { "settings_my_profile_item_key", "settings_goals_item_key",
            "settings_advanced_settings_item_key", "settings_timeformat_item_key", "settings_notifi_item_key",
            null, "settings_about_us_item_key" };
    private static final Class<?>[] PAGES = { BaseSettingActivity.class, TabGoalsActivity.class,
            AdvancedActivity.class, TimeFormatSetting.class, NotificationActivity.class, null, AboutAppActivity.class };
    private static final int[] BACK = { R.id.btn_left, R.id.btn_left, R.id.btn_left1, R.id.btn_left1,
            R.id.btn_left1, 0, R.id.btn_left };

    @Test
    public void eachRowOpensItsPageAndItsReturnButtonComesBack() {
        for (int i = 0; i < KEYS.length; i++) {
            // A fresh list on each pass means the next started activity read below comes from this
            // row's tap.
            MainActivity list = open("settings_item_key");
            View row = ((ViewGroup) list.findViewById(R.id.settings_rows)).getChildAt(i);
            row.performClick();
            Intent next = shadowOf(list).getNextStartedActivity();
            if (KEYS[i] == null) {
                assertEquals(SetUpDeviceActivity.class.getName(), next.getComponent().getClassName());
                continue;
            }
            assertEquals(KEYS[i], next.getStringExtra("dateType"));

            // The page is opened from the intent's own extra, so the test checks the key the row
            // really sent.
            MainActivity page = open(next.getStringExtra("dateType"));
            assertEquals(PAGES[i], page.getSupportFragmentManager().findFragmentById(R.id.tab_content).getClass());
            // Pages use either btn_left or btn_left1 as their return button, as BACK lists.
            page.findViewById(BACK[i]).performClick();
            Intent back = shadowOf(page).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("settings_item_key", back.getStringExtra("dateType"));
        }
    }
}
