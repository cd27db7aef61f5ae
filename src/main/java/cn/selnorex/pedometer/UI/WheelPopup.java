package cn.selnorex.pedometer.UI;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The popup window of the wheel popups, on a white background across the screen.
 *
 * The popup window is held, not extended: PopupWindow also has a hidden
 * showAtLocation(IBinder, ...), which makes the callers' showAtLocation(findViewById(...), ...)
 * ambiguous against the full framework classes.
 */
public class WheelPopup {

	private final PopupWindow popup;

	WheelPopup(View view) {
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
