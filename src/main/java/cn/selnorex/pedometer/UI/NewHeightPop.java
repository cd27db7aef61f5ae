package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.utils.PublicData;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * A popup with three wheels for the height: the whole part, the fraction and the unit, with Cancel
 * (R.id.HeightWheelCancel) and Save (R.id.HeightWheelSave) buttons reported to the given click listener.
 * While the user scrolls, PublicData.heightVal_unit, heightVal_int and heightVal_dec follow the wheels:
 * unit 0 (ft/in): _int indexes PublicData.arrHeightFt_Int, _dec is the inches 0 to 11;
 * unit 1 (cm): _int indexes the items given (PublicData.arrHeight_Int), _dec is the tenths 0 to 9.
 * Turning the unit wheel shows the same height in the other unit.
 */
public class NewHeightPop {

	private final PopupWindow popup;

	private final String[] items;
	private final String[] inches = new String[12];
	private final String[] tenths = new String[10];
	private final WheelView wheelInt;
	private final WheelView wheelDec;
	private final WheelView wheelUnit;
	private int unit;

	/**
	 * @param items  labels of the whole part in unit 1 (PublicData.arrHeight_Int)
	 * @param index1 index of the whole part, index2 of the fraction, in the given unit
	 * @param visibleItems rows the caller would like to see (the wheels always show three)
	 * @param unused1 always null, like unused2
	 */
	public NewHeightPop(Activity context, String[] items, int index1, Object unused1, int index2, Object unused2,
			int unit, int visibleItems, View.OnClickListener itemsOnClick) {
		this.items = items;
		for (int i = 0; i < inches.length; i++)
			inches[i] = i + "\"";
		for (int i = 0; i < tenths.length; i++)
			tenths[i] = "." + i;

		View view = LayoutInflater.from(context).inflate(R.layout.height_wheel_popup, null);
		wheelInt = (WheelView) view.findViewById(R.id.height_wheel_int);
		wheelDec = (WheelView) view.findViewById(R.id.height_wheel_dec);
		wheelUnit = (WheelView) view.findViewById(R.id.height_wheel_unit);
		wheelUnit.setItems(PublicData.arrHeightUnit);
		wheelUnit.setCurrentItem(unit);
		showUnit(wheelUnit.getCurrentItem(), index1, index2);
		storeValue();

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (wheel == wheelUnit && wheelUnit.getCurrentItem() != NewHeightPop.this.unit)
					convertUnit();
				storeValue();
			}
		};
		wheelInt.addScrollingListener(scrollListener);
		wheelDec.addScrollingListener(scrollListener);
		wheelUnit.addScrollingListener(scrollListener);
		view.findViewById(R.id.HeightWheelCancel).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.HeightWheelSave).setOnClickListener(itemsOnClick);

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

	private String[] wholeLabels(int u) {
		return u == 0 ? PublicData.arrHeightFt_Int : items;
	}

	private void showUnit(int u, int index1, int index2) {
		unit = u;
		wheelInt.setItems(wholeLabels(u));
		wheelDec.setItems(u == 0 ? inches : tenths);
		wheelInt.setCurrentItem(index1);
		wheelDec.setCurrentItem(index2);
	}

	/** The number a whole-part label stands for ("5'" is 5). */
	private static int number(String label) {
		return Integer.parseInt(label.replace("'", "").trim());
	}

	/** The unit wheel was turned: show the current height in the other unit. */
	private void convertUnit() {
		String[] from = wholeLabels(unit);
		String[] to = wholeLabels(1 - unit);
		int whole = number(from[wheelInt.getCurrentItem()]);
		if (unit == 0) { // ft/in -> cm
			int tenthsCm = (int) Math.round((whole * 12 + wheelDec.getCurrentItem()) * 25.4);
			showUnit(1, tenthsCm / 10 - number(to[0]), tenthsCm % 10);
		} else { // cm -> ft/in
			int in = (int) Math.round((whole + wheelDec.getCurrentItem() / 10.0) / 2.54);
			showUnit(0, in / 12 - number(to[0]), in % 12);
		}
	}

	private void storeValue() {
		PublicData.heightVal_unit = unit;
		PublicData.heightVal_int = wheelInt.getCurrentItem();
		PublicData.heightVal_dec = wheelDec.getCurrentItem();
	}
}
