/*
 * Robolectric tests of MainActivity as a tab host. They check which page fragment fills
 * tab_content for a given dateType extra, how the three tab buttons change pages, what the back
 * key does and the size of the tab labels. Each test opens the activity through AppTest.open,
 * which idles the looper so the fragment is attached.
 */
package cn.selnorex.pedometer;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import org.junit.Test;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.TabRemindsActivity;
import cn.selnorex.pedometer.activity.TabSettingActivity;
import cn.selnorex.pedometer.activity.TabSportsNewActivity;
import cn.selnorex.pedometer.activity.TabSportsNewSleepWeekActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTest {

    /**
     * Gives the class of the fragment now in tab_content; if no fragment is there, this throws.
     */
    private Class<?> page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tab_content).getClass();
    }

    @Test
    public void showsThreeTabsAndThePageItsDateTypeNames() {
        MainActivity activity = open("");
        assertEquals(TabSportsNewActivity.class, page(activity));
        assertEquals("Sports", ((RadioButton) activity.findViewById(R.id.tab_rb_a)).getText().toString());
        assertEquals("Reminders", ((RadioButton) activity.findViewById(R.id.tab_rb_b)).getText().toString());
        assertEquals("Settings", ((RadioButton) activity.findViewById(R.id.tab_rb_c)).getText().toString());

        // dateType "4402" opens the weekly sleep page, and "settings_item_key" opens settings with
        // its tab already checked.
        assertEquals(TabSportsNewSleepWeekActivity.class, page(open("4402")));
        activity = open("settings_item_key");
        assertEquals(TabSettingActivity.class, page(activity));
        assertTrue(((RadioButton) activity.findViewById(R.id.tab_rb_c)).isChecked());
    }

    @Test
    public void tabsSwitchPagesAndTheSportsTabRelaunches() {
        MainActivity activity = open("settings_item_key");
        activity.findViewById(R.id.tab_rb_b).performClick();
        idle();
        assertEquals(TabRemindsActivity.class, page(activity));

        // The sports tab does not swap the fragment; it starts a new MainActivity with an empty
        // dateType and finishes this one.
        activity.findViewById(R.id.tab_rb_a).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("dateType"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToTheHomeScreen() {
        MainActivity activity = open("");
        // Back starts a CATEGORY_HOME intent and keeps this activity alive instead of finishing
        // it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void tabLabelsOfAtMostNineCharactersGetTheLargestSize() {
        MainActivity activity = open("");
        RadioButton tab = (RadioButton) activity.findViewById(R.id.tab_rb_b);
        // Dividing the pixel size by scaledDensity gives the size in sp; "Reminders" has nine
        // characters, so it should get the largest size, 15 sp.
        assertEquals(15f, tab.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }
}
