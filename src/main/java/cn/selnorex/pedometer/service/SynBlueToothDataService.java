package cn.selnorex.pedometer.service;

/**
 * State of the automatic Bluetooth data sync. While isInAutoSynMode is set the sync owns the
 * pedometer, and the pages ignore the GATT broadcasts.
 */
public class SynBlueToothDataService {

    /** True only while an automatic sync runs. */
    public static boolean isInAutoSynMode = false;
}
