/*
 * Drives the change-password form on the profile page and checks the password the test server
 * holds. change fills the old, new and repeated fields and submits them. It reuses a given page,
 * so several attempts can run one after another on one activity.
 */
package cn.selnorex.pedometer;

import android.widget.EditText;

import org.junit.Test;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;

import static org.junit.Assert.assertEquals;

public class PasswordTest extends AppTest {

    /** Opens my profile, taps "change password", fills the three fields and taps the button. */
    private MainActivity change(MainActivity a, String old, String fresh, String repeated) {
        // Only a null page opens the profile. Later calls pass the same activity, so each alert is
        // read from the page the earlier attempt left.
        if (a == null) {
            a = open("settings_my_profile_item_key");
        }
        a.findViewById(R.id.modify_password).performClick();
        ((EditText) a.findViewById(R.id.oldpassword)).setText(old);
        ((EditText) a.findViewById(R.id.newpassword)).setText(fresh);
        ((EditText) a.findViewById(R.id.repeatedpassword)).setText(repeated);
        a.findViewById(R.id.btn_modify_pwd).performClick();
        idle();
        return a;
    }

    @Test
    public void newPasswordIsStoredOnTheServer() throws Exception {
        // Column 2 of the first account row is the current password. The new one contains +, % and
        // &, which would change meaning if form-decoded.
        change(null, server.accounts().get(0)[2], "fresh+1%&x", "fresh+1%&x");
        waitForAlert(R.string.revisedsuccessfully);
        assertEquals("fresh+1%&x", server.password(userId));   // as typed, not form-decoded
    }

    @Test
    public void badInputIsRefusedAndThePasswordKept() throws Exception {
        String old = server.accounts().get(0)[2];
        MainActivity a = change(null, old, "fresh123", "fresh124");
        waitForAlert(R.string.notconformity);
        change(a, old, "abc", "abc");
        waitForAlert(R.string.password_length);
        change(a, "", "fresh123", "fresh123");
        waitForAlert(R.string.inputoldpassword);
        // the server's refusal reaches the page with its reason
        change(a, old + "x", "fresh123", "fresh123");
        waitForAlert(R.string.oldincorrect);
        // None of the refused attempts changed the stored password, not even the one that reached
        // the server.
        assertEquals(old, server.password(userId));
    }
}
