/*
 * Drives the forgot-password page through its email field and reset button, then checks what the
 * test server records under "resetMail". Each request builds a fresh activity, so every attempt
 * starts from a new page with no earlier text or alert.
 */
package cn.selnorex.pedometer;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.ForgotPwdActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ForgotPwdTest extends AppTest {

    /**
     * A new ForgotPwdActivity is set up on each call, so nothing typed or shown on a previous page
     * carries over to this attempt.
     */
    private ForgotPwdActivity request(String email) {
        ForgotPwdActivity activity = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reset_email)).setText(email);
        activity.findViewById(R.id.btn_reset_pwd).performClick();
        return activity;
    }

    @Test
    public void aKnownEmailGetsTheResetMail() throws Exception {
        // Column 1 of the first account row serves as that account's email.
        String email = server.accounts().get(0)[1];
        request(email);
        waitForAlert(R.string.success);
        assertEquals(email, server.stored(userId).get("resetMail"));
    }

    @Test
    public void aBadlyFormedOrUnknownEmailIsRefused() throws Exception {
        request("runner@");
        assertEquals(app.getString(R.string.reg_email_wrong), alertMessage());
        request("");
        assertEquals(app.getString(R.string.reg_email_null), alertMessage());
        // Neither refused input reached the server, so no reset mail is recorded for the signed-in
        // user.
        assertNull(server.stored(userId).get("resetMail"));

        request("nobody@example.com");
        waitForAlert(R.string.send_email_failed);   // the server's reason
    }
}
