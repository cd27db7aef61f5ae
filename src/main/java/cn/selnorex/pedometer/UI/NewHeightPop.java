package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.utils.PublicData;

/**
 * The height popup, saved on R.id.HeightWheelSave. On Save, PublicData.heightVal_unit,
 * heightVal_int and heightVal_dec take the wheels:
 * unit 0 (ft/in): _int indexes PublicData.arrHeightFt_Int, _dec is the inches 0 to 11;
 * unit 1 (cm): _int indexes the items given (PublicData.arrHeight_Int), _dec is the tenths 0 to 9.
 */
public class NewHeightPop extends UnitWheelPop {

	private static final String[] INCHES = { "0\"", "1\"", "2\"", "3\"", "4\"", "5\"", "6\"", "7\"", "8\"", "9\"",
			"10\"", "11\"" };

	/**
	 * @param items  labels of the whole part in unit 1 (PublicData.arrHeight_Int)
	 * @param index1 index of the whole part, index2 of the fraction, in the given unit
	 * @param visibleItems rows the caller would like to see (the wheels always show three)
	 * @param unused1 always null, like unused2
	 */
	public NewHeightPop(Activity context, String[] items, int index1, Object unused1, int index2, Object unused2,
			int unit, int visibleItems, View.OnClickListener itemsOnClick) {
		super(context, R.layout.height_wheel_popup, new int[] { R.id.height_wheel_int, R.id.height_wheel_dec,
				R.id.height_wheel_unit, R.id.HeightWheelCancel, R.id.HeightWheelSave }, PublicData.arrHeightUnit,
				items, index1, index2, unit, itemsOnClick);
	}

	@Override
	String[] imperialLabels() {
		return PublicData.arrHeightFt_Int;
	}

	@Override
	String[] fractionLabels(int u) {
		return u == 0 ? INCHES : TENTHS;
	}

	@Override
	void convertUnit() {
		String[] to = wholeLabels(1 - unit);
		int whole = number(wholeLabels(unit)[wheelInt.getCurrentItem()]);
		if (unit == 0) { // ft/in -> cm
			int tenthsCm = (int) Math.round((whole * 12 + wheelDec.getCurrentItem()) * 25.4);
			showUnit(1, tenthsCm / 10 - number(to[0]), tenthsCm % 10);
		} else { // cm -> ft/in
			int in = (int) Math.round((whole + wheelDec.getCurrentItem() / 10.0) / 2.54);
			showUnit(0, in / 12 - number(to[0]), in % 12);
		}
	}

	@Override
	void storeValue() {
		PublicData.heightVal_unit = unit;
		PublicData.heightVal_int = wheelInt.getCurrentItem();
		PublicData.heightVal_dec = wheelDec.getCurrentItem();
	}
}
