package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.lbb.w00x.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * A popup with one wheel over the given items and Cancel (R.id.WheelCancel) / Save
 * (R.id.WheelSave) buttons, both reported to the given click listener. Scrolls of the wheel are
 * reported to the given OnWheelScrollListener.
 */
public class SelectWheelPopupWindow2 extends WheelPopup {

	private final WheelView wheel;

	/**
	 * @param visibleItems rows the caller would like to see (the wheel always shows three)
	 * @param unused       always null
	 */
	public SelectWheelPopupWindow2(Activity context, String[] items, int visibleItems, int currentItem,
			OnWheelScrollListener scrollListener, Object unused, View.OnClickListener itemsOnClick) {
		this(LayoutInflater.from(context).inflate(R.layout.wheel_popup, null), items, currentItem, scrollListener,
				itemsOnClick);
	}

	private SelectWheelPopupWindow2(View view, String[] items, int currentItem, OnWheelScrollListener scrollListener,
			View.OnClickListener itemsOnClick) {
		super(view);
		wheel = (WheelView) view.findViewById(R.id.wheel_popup_wheel);
		wheel.setItems(items);
		wheel.setCurrentItem(currentItem);
		wheel.addScrollingListener(scrollListener);
		view.findViewById(R.id.WheelCancel).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.WheelSave).setOnClickListener(itemsOnClick);
	}

	/** Moves the wheel (for example back to the saved item on Cancel). */
	public void setWheelCurrentItem(int item) {
		wheel.setCurrentItem(item);
	}
}
