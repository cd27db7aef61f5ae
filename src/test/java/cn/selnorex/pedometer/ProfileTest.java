/*
 * Checks the profile page. Wheel and date pickers change the fields, and save uploads them to the
 * server and copies them into preferences. After a unit change with a pedometer bound, save first
 * starts SynBaseInfoActivity. The upload begins only when that activity returns result code 333.
 * The tests also cover cm/kg and ft in/lbs conversion, the lowest feet row, an empty name and a
 * missing network.
 */
package cn.selnorex.pedometer;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Map;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.activity.SynBaseInfoActivity;
import cn.selnorex.pedometer.utils.ConfigHelper;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** The page with the signed-in user's profile (accounts.csv): Ann, male, 170 cm, 70 kg, born 15 May 1990. */
    private MainActivity openProfile() {
        return open("settings_my_profile_item_key");
    }

    /**
     * click runs idle so that the popup or dialog opened by the tap is ready for pick or
     * getLatestDialog.
     */
    private void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void editedProfileIsUploadedAndKept() throws Exception {
        MainActivity a = openProfile();
        ((EditText) a.findViewById(R.id.edittext_name)).setText("Bea");
        click(a, R.id.layout_weight);
        // The unit change is cancelled, so weight stays in kg for the wheels used later.
        pick(R.id.WeightWheelCancel, new int[] {R.id.weight_wheel_unit}, -1);   // kg -> lbs, cancelled
        click(a, R.id.layout_gender);
        pick(R.id.WheelSave, new int[] {R.id.wheel_popup_wheel}, 1);
        click(a, R.id.layout_height);
        // Height and weight wheels have integer and decimal parts. From 170 cm, +5 and +3 give
        // 175.3; from 70 kg, -2 and +4 give 68.4.
        pick(R.id.HeightWheelSave, new int[] {R.id.height_wheel_int, R.id.height_wheel_dec}, 5, 3);
        click(a, R.id.layout_weight);
        pick(R.id.WeightWheelSave, new int[] {R.id.weight_wheel_int, R.id.weight_wheel_dec}, -2, 4);
        click(a, R.id.layout_birthdate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the server receives "1985-3-9".
        date.getDatePicker().updateDate(1985, 2, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        click(a, R.id.tv_save);
        waitForAlert(R.string.revisedsuccessfully);
        Map<String, String> user = server.stored(userId);
        assertEquals("Bea", user.get("userName"));
        assertEquals("1", user.get("gender"));
        assertEquals("175.3", user.get("height"));
        assertEquals("68.4", user.get("weight"));
        assertEquals("1985-3-9", user.get("birthDay"));
        assertEquals("Bea", pref("CURRENT_NAME_ITEM", 1));
        // The server's gender "1" is kept locally as false in SEX_ITEM.
        assertEquals(false, pref("SEX_ITEM", 4));
        assertEquals("175.3", pref("info_height", 1));
        assertEquals("68.4", pref("info_weight", 1));
        assertEquals(1985, pref("YEAR_ITEM", 2));
    }

    @Test
    public void changedUnitIsSentToTheBoundPedometerBeforeTheUpload() throws Exception {
        Locale.setDefault(Locale.GERMANY);   // a decimal comma must not reach the weight
        bindPedometer();
        ConfigHelper.setSharePref(app, "setting", "DATE_TYPE_ITEM_KEY", 2);   // Month/Day + weekday, from Time format
        MainActivity a = openProfile();
        click(a, R.id.layout_height);
        pick(R.id.HeightWheelSave, new int[] {R.id.height_wheel_unit}, -1);   // cm -> ft in (lbs)
        click(a, R.id.tv_save);
        // Save does not upload yet. It starts SynBaseInfoActivity for a result, so the server
        // still has no userName.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SynBaseInfoActivity.class.getName(), request.intent.getComponent().getClassName());
        assertFalse(server.stored(userId).containsKey("userName"));

        // The sync page is built from the started intent and finishes on its own once its work is
        // done.
        final SynBaseInfoActivity syn = Robolectric.buildActivity(SynBaseInfoActivity.class, request.intent).setup().get();
        waitFor(() -> syn.isFinishing());
        byte[] person = ShadowPedometerGatt.lastAccepted(0x0C);
        assertEquals(0, person[3]);                                         // male
        // The year is read little-endian from bytes 4 and 5: 1990 = 0x07C6.
        assertEquals(1990, (person[4] & 0xFF) | (person[5] & 0xFF) << 8);
        assertEquals(5, person[6]);
        assertEquals(15, person[7]);
        assertEquals(170, person[8] & 0xFF);                                // cm
        // The weight still goes in hundredths of a kilogram, 70 kg as 7000, even under a German
        // locale and lbs display. The delta of 1 allows rounding.
        assertEquals(7000, (person[9] & 0xFF) | (person[10] & 0xFF) << 8, 1); // 1/100 kg
        // Date format 2 doubled, plus 1 for miles, gives 5.
        assertEquals(2 * 2 + 1, ShadowPedometerGatt.lastAccepted(0x34)[3]); // that date format, miles
        assertEquals(333, shadowOf(syn).getResultCode());

        // Delivering code 333 to the profile page is what starts the upload.
        shadowOf(a).receiveResult(request.intent, 333, shadowOf(syn).getResultIntent());
        waitForAlert(R.string.revisedsuccessfully);
        assertEquals("Ann", server.stored(userId).get("userName"));
        // 170 cm is uploaded as 67 after the switch to ft in (170 / 2.54 ≈ 66.9 inches).
        assertEquals("67", server.stored(userId).get("height"));
        assertEquals("0", pref("heightunit", 1));
    }

    @Test
    public void weightTurnedToKgGoesToThePedometerAsShown() {
        bindPedometer();
        // Preloads ft in and lbs units with a height of 67 and a weight of 154.3.
        for (String[] kv : new String[][] {{"heightunit", "0"}, {"weightunit", "0"}, {"info_height", "67"}, {"info_weight", "154.3"}}) {
            ConfigHelper.setSharePref(app, "setting", kv[0], kv[1]);
        }
        MainActivity a = openProfile();
        click(a, R.id.layout_height);
        pick(R.id.HeightWheelSave, new int[] {R.id.height_wheel_unit}, 1);   // ft in -> cm (kg)
        // After switching to cm the weight shows as 69.9 kg, and the same text goes to the sync
        // page as its "weight" extra.
        assertEquals("69.9 kg", ((TextView) a.findViewById(R.id.weight_textview)).getText().toString());
        click(a, R.id.tv_save);
        assertEquals("69.9", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("weight"));
    }

    @Test
    public void heightBelowTheFeetWheelTurnsToItsLowestRow() {
        // 90.0 cm is below 3 ft, the feet wheel's lowest row, so the display shows 3'0".
        ConfigHelper.setSharePref(app, "setting", "info_height", "90.0");   // 2'11"
        MainActivity a = openProfile();
        click(a, R.id.layout_height);
        pick(R.id.HeightWheelSave, new int[] {R.id.height_wheel_unit}, -1);
        assertEquals("3'0\" ft in", ((TextView) a.findViewById(R.id.height_textview)).getText().toString());
    }

    @Test
    public void emptyNameOrNoNetworkSendsNothing() throws Exception {
        MainActivity a = openProfile();
        ((EditText) a.findViewById(R.id.edittext_name)).setText("");
        click(a, R.id.tv_save);
        // An empty name is refused before any network check.
        waitForAlert(R.string.reg_username_null);

        ((EditText) a.findViewById(R.id.edittext_name)).setText("Bea");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        // With no active network the page reports not_network instead of uploading.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.tv_save);
        waitForAlert(R.string.not_network);
        // The short pause gives any stray upload time to arrive before the test checks that none
        // did.
        Thread.sleep(200);
        assertFalse(server.stored(userId).containsKey("userName"));
        // The local name is still Ann, since nothing was saved.
        assertEquals("Ann", pref("CURRENT_NAME_ITEM", 1));
    }
}
