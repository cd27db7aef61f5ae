package cn.selnorex.pedometer.utils;

import android.content.Context;

import cn.lbb.w00x.R;

/**
 * Statics shared by the pages and the wheel popups.
 */
public class PublicData {

    public static boolean BindingPedometer = false;
    /** Set by CommonUtil.updateGlobalContext from MainActivity. */
    public static Context appContext;
    /** Language of the device locale, e.g. "en", "zh". */
    public static String currentLang = "en";
    /** Folder of the face images, set by MainActivity. */
    public static String SAVE_IMG_PATH = "";
    public static String mBindDeviceType = "";
    public static String mSelectDeviceType = "";

    /** Height being edited: unit 0 ft/in, 1 cm; int = wheel index; dec = inches or tenths of cm. */
    public static int heightVal_unit = 1;
    public static int heightVal_int = 0;
    public static int heightVal_dec = 0;
    /** Weight being edited: unit 0 lbs, 1 kg; int = wheel index; dec = tenths. */
    public static int weightVal_unit = 1;
    public static int weightVal_int = 0;
    public static int weightVal_dec = 0;

    /** Wheel lists, filled by InitDragListData. */
    public static String[] arrgender;
    public static String[] arrHeight_Int;     // index i: 90 + i cm, up to 250
    public static String[] arrHeightFt_Int;   // index i: (3 + i)' , up to 7'
    public static String[] arrHeightUnit;     // 0 ft/in, 1 cm
    public static String[] arrWeight_Int;     // index i: 30 + i kg, up to 200
    public static String[] arrWeightlbs_Int;  // index i: 70 + i lbs, up to 440
    public static String[] arrWeightUnit;     // 0 lbs, 1 kg

    /** A pedometer is bound when a non-empty MAC_KEY is stored. The second argument is not read. */
    public static boolean isBindingPedometer(Context context, int type) {
        return isBindingPedometer(context, false);
    }

    public static boolean isBindingPedometer(Context context, boolean flag) {
        String mac = (String) ConfigHelper.getSharePref(context, "setting", "MAC_KEY", 1);
        return mac != null && mac.length() > 0;
    }

    public static void setCurrentLang(Context context) {
        getCurSystemLang(context);
    }

    /** Keeps the device locale's language in currentLang and returns it. */
    public static String getCurSystemLang(Context context) {
        currentLang = context.getResources().getConfiguration().locale.getLanguage();
        return currentLang;
    }

    public static void InitDragListData(Context context) {
        arrgender = new String[] { context.getString(R.string.male), context.getString(R.string.female) };
        arrHeight_Int = range(90, 250, "");
        arrHeightFt_Int = range(3, 7, "'");
        arrHeightUnit = new String[] { "ft in", "cm" };
        arrWeight_Int = range(30, 200, "");
        arrWeightlbs_Int = range(70, 440, "");
        arrWeightUnit = new String[] { "lbs", "kg" };
    }

    private static String[] range(int from, int to, String suffix) {
        String[] arr = new String[to - from + 1];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (from + i) + suffix;
        }
        return arr;
    }
}
