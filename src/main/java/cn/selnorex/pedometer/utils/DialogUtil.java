/*
 * Builds an indeterminate progress dialog with the given title and message but does not show it;
 * the caller calls show and later dismiss.
 */
package cn.selnorex.pedometer.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    /** An indeterminate progress dialog; the caller shows and dismisses it. */
    public static ProgressDialog comProDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Only a touch outside is ignored; the back key can still cancel the dialog unless the
        // caller changes that.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
