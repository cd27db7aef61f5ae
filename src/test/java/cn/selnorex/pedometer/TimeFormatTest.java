/*
 * Checks the time format page and the SendCode frame builders. Choosing a date-format row shows
 * only its tick and sends a command 0x34 frame carrying the format and unit. DATE_TYPE_ITEM_KEY is
 * saved only after the device accepts the frame, and a refused 0x34 reply stores nothing. The
 * second test decodes the 0x15 time frame and the unit and flag bytes of the 0x34 frame.
 */
package cn.selnorex.pedometer;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.activity.MainActivity;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.SendCode;
import standin.ShadowPedometerGatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimeFormatTest extends AppTest {

    /**
     * Builds a waitFor condition that turns true once a frame with this command byte has been
     * accepted.
     */
    private static Callable<Boolean> accepted(final int command) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowPedometerGatt.lastAccepted(command) != null;
            }
        };
    }

    @Test
    public void aRowShowsItsTickSendsTheFormatAndBackReturnsToSettings() throws Exception {
        bindPedometer();
        ConfigHelper.setSharePref(app, "setting", "heightunit", "0");   // miles
        MainActivity page = open("settings_timeformat_item_key");
        waitFor(accepted(0x15));   // connected on resume: the service synchronised the time
        idle();
        // a refused 0x34 frame keeps no date format
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA,
                new byte[] { 0x6E, 0x01, 0x01, 0x34, 1, (byte) 0x8F }));
        waitForAlert(R.string.setting_failed);
        assertEquals(-1, pref("DATE_TYPE_ITEM_KEY", 2));

        page.findViewById(R.id.layout_dateformat_mdw).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_dateformat_mdw).getVisibility());
        for (int tick : new int[] { R.id.iv_dateformat_md, R.id.iv_dateformat_mdb, R.id.iv_dateformat_mdwb }) {
            assertEquals(View.GONE, page.findViewById(tick).getVisibility());
        }
        waitFor(accepted(0x34));
        // Byte 3 is date format 2 × 2 + 1 for miles (heightunit "0") = 5.
        assertArrayEquals(new byte[] { 0x6E, 0x01, 0x34, 2 * 2 + 1, (byte) 0x8F }, ShadowPedometerGatt.lastAccepted(0x34));
        waitForAlert(R.string.success);
        assertEquals(2, pref("DATE_TYPE_ITEM_KEY", 2));   // kept for the units sync

        page.findViewById(R.id.btn_left1).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settings_item_key", next.getStringExtra("dateType"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void timeAndUnitFramesFollowTheirLayout() {
        byte[] t = SendCode.SynTimeToZefit();   // 6E 01 15 yearLow yearHigh month day hour minute second 8F
        assertEquals(11, t.length);
        assertArrayEquals(new byte[] { 0x6E, 0x01, 0x15 }, new byte[] { t[0], t[1], t[2] });
        assertEquals((byte) 0x8F, t[10]);
        // The year comes little-endian from bytes 3 and 4. The month is reduced by 1 because
        // Calendar months start at 0.
        Calendar sent = new GregorianCalendar((t[3] & 0xFF) | (t[4] & 0xFF) << 8, t[5] - 1, t[6], t[7], t[8], t[9]);
        // The frame's time must lie within 2 seconds of now.
        assertEquals(Calendar.getInstance().getTimeInMillis(), sent.getTimeInMillis(), 2000);

        // flags: bit0 24-hour, bit1 date, bit2 battery; unit: dateFormat*2, +1 for miles, 0 when out of range
        assertArrayEquals(new byte[] { 0x6E, 0x01, 0x34, 7, 5, (byte) 0x8F },
                SendCode.getTimeorderBytesWithUnit(app, true, false, true, 3, false));
        // Format 1 with a true last argument adds nothing, so the unit is 1 × 2 = 2. Only the date
        // flag is set, which gives 2.
        assertArrayEquals(new byte[] { 0x6E, 0x01, 0x34, 2, 2, (byte) 0x8F },
                SendCode.getTimeorderBytesWithUnit(app, false, true, false, 1, true));
        // Format 4 is out of range, so the unit byte is 0, and with no flag set the flags byte is
        // 0 too.
        assertArrayEquals(new byte[] { 0x6E, 0x01, 0x34, 0, 0, (byte) 0x8F },
                SendCode.getTimeorderBytesWithUnit(app, false, false, false, 4, true));
    }
}
