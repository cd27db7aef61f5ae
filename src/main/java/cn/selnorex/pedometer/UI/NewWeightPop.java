package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.utils.PublicData;

/**
 * The weight popup, saved on R.id.WeightWheelSave. On Save, PublicData.weightVal_unit,
 * weightVal_int and weightVal_dec take the wheels: unit 0 (lbs): _int indexes
 * PublicData.arrWeightlbs_Int, unit 1 (kg): _int indexes the items given (PublicData.arrWeight_Int);
 * _dec is the tenths 0 to 9 in both.
 */
public class NewWeightPop extends UnitWheelPop {

	/**
	 * @param items  labels of the whole part in unit 1 (PublicData.arrWeight_Int)
	 * @param index1 index of the whole part, index2 of the fraction, in the given unit
	 * @param visibleItems rows the caller would like to see (the wheels always show three)
	 * @param unused1 always null, like unused2
	 */
	public NewWeightPop(Activity context, String[] items, int index1, Object unused1, int index2, Object unused2,
			int unit, int visibleItems, View.OnClickListener itemsOnClick) {
		super(context, R.layout.weight_wheel_popup, new int[] { R.id.weight_wheel_int, R.id.weight_wheel_dec,
				R.id.weight_wheel_unit, R.id.WeightWheelCancel, R.id.WeightWheelSave }, PublicData.arrWeightUnit,
				items, index1, index2, unit, itemsOnClick);
	}

	@Override
	String[] imperialLabels() {
		return PublicData.arrWeightlbs_Int;
	}

	@Override
	String[] fractionLabels(int u) {
		return TENTHS;
	}

	@Override
	void convertUnit() {
		double value = number(wholeLabels(unit)[wheelInt.getCurrentItem()]) + wheelDec.getCurrentItem() / 10.0;
		// lbs -> kg or kg -> lbs, in tenths
		int t = (int) Math.round(value * (unit == 0 ? 0.4535924 : 2.2046226) * 10);
		showUnit(1 - unit, t / 10 - number(wholeLabels(1 - unit)[0]), t % 10);
	}

	@Override
	void storeValue() {
		PublicData.weightVal_unit = unit;
		PublicData.weightVal_int = wheelInt.getCurrentItem();
		PublicData.weightVal_dec = wheelDec.getCurrentItem();
	}
}
