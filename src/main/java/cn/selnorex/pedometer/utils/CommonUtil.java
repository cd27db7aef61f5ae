package cn.selnorex.pedometer.utils;

import android.content.Context;

import java.util.regex.Pattern;

public class CommonUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /** Whether the text looks like an e-mail address (name@domain.tld). */
    public static boolean emailFormat(String email) {
        return EMAIL.matcher(email).matches();
    }

    /** Keeps the application context (or the given one) in PublicData.appContext. */
    public static void updateGlobalContext(Context context) {
        Context app = context.getApplicationContext();
        PublicData.appContext = app != null ? app : context;
    }
}
