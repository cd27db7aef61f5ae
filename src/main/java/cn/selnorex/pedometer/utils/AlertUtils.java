package cn.selnorex.pedometer.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtils {

    /** Shows a dialog with a title, a message and one button that closes it. */
    public static void AlertTip(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }
}
