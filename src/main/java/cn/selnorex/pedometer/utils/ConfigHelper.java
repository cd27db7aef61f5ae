package cn.selnorex.pedometer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences, one preferences file per name ("setting" etc.).
 */
public class ConfigHelper {

    /**
     * Reads key from the preferences file by type: 1 String (null when missing), 2 Integer (-1 when
     * missing), 4 Boolean (false when missing). Any other type reads null.
     */
    public static Object getSharePref(Context context, String file, String key, int type) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        switch (type) {
        case 1:
            return sp.getString(key, null);
        case 2:
            return sp.getInt(key, -1);
        case 4:
            return sp.getBoolean(key, false);
        default:
            return null;
        }
    }

    /** Same store as getSharePref. */
    public static Object getCommonSharePref(Context context, String file, String key, int type) {
        return getSharePref(context, file, key, type);
    }

    /** Stores a String, Integer or Boolean under key, by the value's type. */
    public static void setSharePref(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }

    /** The bound watch's id (its device name), sent to the server as watchId. */
    public static String GetBind_DN(Context context) {
        return (String) getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", 1);
    }
}
