/*
 * Checks helper rules directly: how HttpResDataService.commonParse classes an HTTP status and body
 * against an expected result code, the defaults ConfigHelper returns for missing preferences of
 * each type, and the byte order of NumberUtils.intToByteArray.
 */
package cn.selnorex.pedometer;

import org.junit.Test;

import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.NumberUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RulesTest extends AppTest {

    @Test
    public void commonParseTellsEachKindOfAnswer() {
        HttpResDataService service = new HttpResDataService(app);
        // Cases shown: a negative status comes back unchanged, a non-200 status gives -1, a
        // non-JSON body 3, JSON without resultCode 2, and the expected code 0. Any other code
        // gives 1 and is kept for getResultCode.
        assertEquals(-4, service.commonParse(-4, null, "3"));
        assertEquals(-1, service.commonParse(500, "{\"resultCode\":\"3\"}", "3"));
        assertEquals(3, service.commonParse(200, "<html>", "3"));
        assertEquals(2, service.commonParse(200, "{\"message\":\"ok\"}", "3"));
        assertEquals(0, service.commonParse(200, "{\"resultCode\":\"3\"}", "3"));
        assertEquals(1, service.commonParse(200, "{\"resultCode\":\"4000\"}", "3"));
        assertEquals("4000", service.getResultCode());
    }

    @Test
    public void missingPreferencesReadAsTheirDefaults() {
        // Missing keys read as null for type 1 (string), -1 for type 2 (int) and false for type 4
        // (boolean).
        assertNull(ConfigHelper.getSharePref(app, "setting", "absent", 1));
        assertEquals(-1, ConfigHelper.getSharePref(app, "setting", "absent", 2));
        assertEquals(false, ConfigHelper.getSharePref(app, "setting", "absent", 4));
        assertEquals(userId, ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", 1));
    }

    @Test
    public void intToByteArrayIsBigEndian() {
        // 0x010203E8 comes out most significant byte first: 01 02 03 E8.
        assertArrayEquals(new byte[] { 0x01, 0x02, 0x03, (byte) 0xE8 }, NumberUtils.intToByteArray(0x010203E8));
    }
}
