package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lbb.w00x.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * A popup with one wheel over the given items and Cancel (R.id.WheelCancel) / Save
 * (R.id.WheelSave) buttons, both reported to the given click listener. Scrolls of the wheel are
 * reported to the given OnWheelScrollListener.
 */
public class SelectWheelPopupWindow2 {

	private final PopupWindow popup;
	private final WheelView wheel;

	/**
	 * @param visibleItems rows the caller would like to see (the wheel always shows three)
	 * @param unused       always null
	 */
	public SelectWheelPopupWindow2(Activity context, String[] items, int visibleItems, int currentItem,
			OnWheelScrollListener scrollListener, Object unused, View.OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.wheel_popup, null);
		wheel = (WheelView) view.findViewById(R.id.wheel_popup_wheel);
		wheel.setItems(items);
		wheel.setCurrentItem(currentItem);
		wheel.addScrollingListener(scrollListener);
		view.findViewById(R.id.WheelCancel).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.WheelSave).setOnClickListener(itemsOnClick);

		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/*
	 * The popup window is held, not extended: PopupWindow also has a hidden
	 * showAtLocation(IBinder, ...), which makes the callers' showAtLocation(findViewById(...), ...)
	 * ambiguous against the full framework classes.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}

	/** Moves the wheel (for example back to the saved item on Cancel). */
	public void setWheelCurrentItem(int item) {
		wheel.setCurrentItem(item);
	}
}
