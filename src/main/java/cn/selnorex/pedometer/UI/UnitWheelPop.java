package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * A popup with three wheels: the whole part, the fraction and the unit (0 imperial, 1 metric), with
 * Cancel and Save buttons reported to the given click listener. Save first has storeValue() put the
 * wheels where the caller reads them, so Cancel leaves them as they were; turning the unit wheel shows
 * the same value in the other unit.
 */
abstract class UnitWheelPop extends WheelPopup {

	/** Labels of the whole part in unit 1; unit 0 has its own (wholeLabels). */
	private final String[] items;
	static final String[] TENTHS = { ".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9" };
	final WheelView wheelInt;
	final WheelView wheelDec;
	final WheelView wheelUnit;
	int unit;

	/** ids: the whole, fraction and unit wheels, then the Cancel and Save buttons. */
	UnitWheelPop(Activity context, int layout, int[] ids, String[] units, String[] items, int index1, int index2,
			int unit, View.OnClickListener itemsOnClick) {
		this(LayoutInflater.from(context).inflate(layout, null), ids, units, items, index1, index2, unit, itemsOnClick);
	}

	private UnitWheelPop(View view, int[] ids, String[] units, String[] items, int index1, int index2, int unit,
			final View.OnClickListener itemsOnClick) {
		super(view);
		this.items = items;
		wheelInt = (WheelView) view.findViewById(ids[0]);
		wheelDec = (WheelView) view.findViewById(ids[1]);
		wheelUnit = (WheelView) view.findViewById(ids[2]);
		wheelUnit.setItems(units);
		wheelUnit.setCurrentItem(unit);
		showUnit(wheelUnit.getCurrentItem(), index1, index2);

		wheelUnit.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (wheelUnit.getCurrentItem() != UnitWheelPop.this.unit)
					convertUnit();
			}
		});
		view.findViewById(ids[3]).setOnClickListener(itemsOnClick);
		view.findViewById(ids[4]).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View save) {
				storeValue();
				itemsOnClick.onClick(save);
			}
		});
	}

	/** Labels of the whole part in unit 0. */
	abstract String[] imperialLabels();

	abstract String[] fractionLabels(int unit);

	/** The unit wheel was turned: show the current value in the other unit. */
	abstract void convertUnit();

	abstract void storeValue();

	String[] wholeLabels(int u) {
		return u == 0 ? imperialLabels() : items;
	}

	/** A value beyond the wheels shows as their nearest end (2'11" as 3'0"). */
	void showUnit(int u, int index1, int index2) {
		unit = u;
		wheelInt.setItems(wholeLabels(u));
		wheelDec.setItems(fractionLabels(u));
		int last = wholeLabels(u).length - 1;
		wheelInt.setCurrentItem(Math.max(0, Math.min(index1, last)));
		wheelDec.setCurrentItem(index1 < 0 ? 0 : index1 > last ? fractionLabels(u).length - 1 : index2);
	}

	/** The number a whole-part label stands for ("5'" is 5). */
	static int number(String label) {
		return Integer.parseInt(label.replace("'", "").trim());
	}
}
