package cn.selnorex.pedometer.utils;

import android.content.Context;

import cn.selnorex.pedometer.service.BluetoothLeService;

import java.util.Calendar;

/**
 * Frames for the pedometer: 6E 01 <command> ... 8F.
 */
public class SendCode {

    private BluetoothLeService mBluetoothLeService;

    public SendCode(BluetoothLeService service) {
        mBluetoothLeService = service;
    }

    /** Sends the units/date-format frame 6E 01 34 <u> 8F. */
    public void setTimeType(boolean km, int dateFormat) {
        byte[] order = { 0x6E, 0x01, 0x34, unitByte(km, dateFormat), (byte) 0x8F };
        mBluetoothLeService.sendDataToPedometer(order);
    }

    /** Time sync: 6E 01 15, year (low, high), month, day, hour, minute, second, 8F. */
    public static byte[] SynTimeToZefit() {
        Calendar c = Calendar.getInstance();
        byte[] year = NumberUtils.intToByteArray(c.get(Calendar.YEAR));
        return new byte[] { 0x6E, 0x01, 0x15, year[3], year[2], (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) 0x8F };
    }

    /**
     * The L28 form of the 0x34 frame: 6E 01 34 <u> <flags> 8F, flags bit0 24-hour, bit1 show date,
     * bit2 battery.
     */
    public static byte[] getTimeorderBytesWithUnit(Context context, boolean is24H, boolean date, boolean battery,
            int dateFormat, boolean km) {
        int flags = (is24H ? 1 : 0) | (date ? 2 : 0) | (battery ? 4 : 0);
        return new byte[] { 0x6E, 0x01, 0x34, unitByte(km, dateFormat), (byte) flags, (byte) 0x8F };
    }

    /** dateFormat 0..3 gives 0, 2, 4, 6 (another value 0), plus 1 for miles. */
    private static byte unitByte(boolean km, int dateFormat) {
        int unit = (dateFormat >= 0 && dateFormat <= 3) ? dateFormat * 2 : 0;
        if (!km) {
            unit += 1;
        }
        return (byte) unit;
    }
}
