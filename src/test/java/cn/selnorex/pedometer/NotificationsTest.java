/*
 * Checks the notification switches page. Tapping a switch with a pedometer bound sends a command
 * 0xB4 frame whose byte 3 ORs the bits of every switch that is on. It also uploads a
 * seven-character noticeStatus string under the device name and saves the switch preference. With
 * no pedometer bound the switch flips back, and nothing is sent or saved.
 */
package cn.selnorex.pedometer;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;

import java.util.concurrent.Callable;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.utils.ConfigHelper;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class NotificationsTest extends AppTest {

    /**
     * Returns only after both the 0xB4 frame has been accepted and the success alert has appeared,
     * in that order.
     */
    private void tapAndWaitForSuccess(Activity page, int id) throws Exception {
        page.findViewById(id).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowPedometerGatt.lastAccepted(0xB4) != null;
            }
        });
        waitForAlert(R.string.success);
    }

    @Test
    public void aSwitchGoesToThePedometerAndTheServerAndIsSaved() throws Exception {
        bindPedometer();
        Activity page = open("settings_notifi_item_key");
        tapAndWaitForSuccess(page, R.id.noti_call_btn);

        // The call switch alone gives bit 0x01, and the first character of the server string is
        // the only one set.
        assertEquals(0x01, ShadowPedometerGatt.lastAccepted(0xB4)[3]);
        assertEquals("1000000", server.stored(userId, ShadowPedometerGatt.NAME).get("noticeStatus"));
        assertEquals(true, ConfigHelper.getSharePref(app, "setting", "NOTI_CALLSW_ITEM_KEY", 4));
    }

    @Test
    public void theSwitchesOnGiveTheOrOfTheirBitsInSwitchOrder() throws Exception {
        bindPedometer();
        ConfigHelper.setSharePref(app, "setting", "NOTI_MISCALLSW_ITEM_KEY", true);
        ConfigHelper.setSharePref(app, "setting", "NOTI_EMAILSW_ITEM_KEY", true);
        ConfigHelper.setSharePref(app, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", true);
        Activity page = open("settings_notifi_item_key");
        tapAndWaitForSuccess(page, R.id.noti_cal_btn);

        // 0x02 | 0x08 | 0x20 | 0x40 = 0x6A. The server string marks the same switches with '1' at
        // positions 2, 4, 6 and 7, so bit n appears as character n + 1.
        assertEquals(0x02 | 0x08 | 0x20 | 0x40, ShadowPedometerGatt.lastAccepted(0xB4)[3]);
        assertEquals("0101011", server.stored(userId, ShadowPedometerGatt.NAME).get("noticeStatus"));
    }

    @Test
    public void withNoPedometerBoundTheSwitchFlipsBackAndNothingIsSent() throws Exception {
        Activity page = open("settings_notifi_item_key");
        CheckBox call = (CheckBox) page.findViewById(R.id.noti_call_btn);
        call.performClick();
        idle();

        assertFalse(call.isChecked());
        assertNull(ShadowPedometerGatt.lastAccepted(0xB4));
        // stored returns null because nothing was uploaded for this device name.
        assertNull(server.stored(userId, ShadowPedometerGatt.NAME));
        assertEquals(false, ConfigHelper.getSharePref(app, "setting", "NOTI_CALLSW_ITEM_KEY", 4));
    }
}
