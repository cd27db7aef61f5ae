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
 * A popup with three wheels for the weight: the whole part, the fraction and the unit, with Cancel
 * (R.id.WeightWheelCancel) and Save (R.id.WeightWheelSave) buttons reported to the given click listener.
 * While the user scrolls, PublicData.weightVal_unit, weightVal_int and weightVal_dec follow the wheels:
 * unit 0 (lbs): _int indexes PublicData.arrWeightlbs_Int, unit 1 (kg): _int indexes the items given
 * (PublicData.arrWeight_Int); _dec is the tenths 0 to 9 in both.
 * Turning the unit wheel shows the same weight in the other unit.
 */
public class NewWeightPop {

	private final PopupWindow popup;

	private final String[] items;
	private final String[] tenths = new String[10];
	private final WheelView wheelInt;
	private final WheelView wheelDec;
	private final WheelView wheelUnit;
	private int unit;

	/**
	 * @param items  labels of the whole part in unit 1 (PublicData.arrWeight_Int)
	 * @param index1 index of the whole part, index2 of the fraction, in the given unit
	 * @param visibleItems rows the caller would like to see (the wheels always show three)
	 * @param unused1 always null, like unused2
	 */
	public NewWeightPop(Activity context, String[] items, int index1, Object unused1, int index2, Object unused2,
			int unit, int visibleItems, View.OnClickListener itemsOnClick) {
		this.items = items;
		for (int i = 0; i < tenths.length; i++)
			tenths[i] = "." + i;

		View view = LayoutInflater.from(context).inflate(R.layout.weight_wheel_popup, null);
		wheelInt = (WheelView) view.findViewById(R.id.weight_wheel_int);
		wheelDec = (WheelView) view.findViewById(R.id.weight_wheel_dec);
		wheelUnit = (WheelView) view.findViewById(R.id.weight_wheel_unit);
		wheelUnit.setItems(PublicData.arrWeightUnit);
		wheelUnit.setCurrentItem(unit);
		showUnit(wheelUnit.getCurrentItem(), index1, index2);
		storeValue();

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (wheel == wheelUnit && wheelUnit.getCurrentItem() != NewWeightPop.this.unit)
					convertUnit();
				storeValue();
			}
		};
		wheelInt.addScrollingListener(scrollListener);
		wheelDec.addScrollingListener(scrollListener);
		wheelUnit.addScrollingListener(scrollListener);
		view.findViewById(R.id.WeightWheelCancel).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.WeightWheelSave).setOnClickListener(itemsOnClick);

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
		return u == 0 ? PublicData.arrWeightlbs_Int : items;
	}

	private void showUnit(int u, int index1, int index2) {
		unit = u;
		wheelInt.setItems(wholeLabels(u));
		wheelDec.setItems(tenths);
		wheelInt.setCurrentItem(index1);
		wheelDec.setCurrentItem(index2);
	}

	private static int number(String label) {
		return Integer.parseInt(label.trim());
	}

	/** The unit wheel was turned: show the current weight in the other unit. */
	private void convertUnit() {
		String[] from = wholeLabels(unit);
		String[] to = wholeLabels(1 - unit);
		double value = number(from[wheelInt.getCurrentItem()]) + wheelDec.getCurrentItem() / 10.0;
		// lbs -> kg or kg -> lbs, in tenths
		int t = (int) Math.round(value * (unit == 0 ? 0.4535924 : 2.2046226) * 10);
		showUnit(1 - unit, t / 10 - number(to[0]), t % 10);
	}

	private void storeValue() {
		PublicData.weightVal_unit = unit;
		PublicData.weightVal_int = wheelInt.getCurrentItem();
		PublicData.weightVal_dec = wheelDec.getCurrentItem();
	}
}
