/*
 * The start command (see README): starts the web server stand-in, prepares the host, opens
 * MainActivity under Robolectric through the Android lifecycle, with the dateType given in
 * -Dpage (none: the sports page), and prints what the screen shows: the three tabs and the page
 * in the content area.
 */
package standin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;

/**
 * Runs as a JUnit test: starts the web server, prepares the host, and builds MainActivity with
 * dateType from the page property (empty if unset). It prints the tabs with the checked one
 * bracketed, the content fragment's class and each shown text there, and stops the server in
 * finally.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebServer server = WebServer.start();
        try {
            Host.prepare(RuntimeEnvironment.getApplication(), server);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            intent.putExtra("dateType", System.getProperty("page", ""));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            StringBuilder screen = new StringBuilder("Tabs:");
            for (int id : new int[] { R.id.tab_rb_a, R.id.tab_rb_b, R.id.tab_rb_c }) {
                RadioButton tab = (RadioButton) activity.findViewById(id);
                screen.append(tab.isChecked() ? "  [" + tab.getText() + "]" : "  " + tab.getText());
            }
            screen.append("\nPage: ").append(activity.getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content).getClass().getSimpleName()).append('\n');
            print(activity.findViewById(R.id.tab_content), screen);
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }

    private static void print(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            screen.append("  ").append(state).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
