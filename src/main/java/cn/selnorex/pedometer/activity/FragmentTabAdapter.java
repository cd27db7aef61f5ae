/*
 * Switches fragments for a RadioGroup. The constructor shows fragment 0 and then registers itself.
 * Each check change turns the checked button's child position into a list index, replaces the
 * container's content with that fragment and then calls the optional extra listener. The list
 * order must match the group's child order.
 */
package cn.selnorex.pedometer.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows one fragment of the list in the container: the first at start, then the one at the index
 * of the tab checked in the RadioGroup.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
    private List<Fragment> fragments;
    private FragmentActivity fragmentActivity;
    private int fragmentContentId;
    private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

    public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs) {
        this.fragments = fragments;
        this.fragmentActivity = fragmentActivity;
        this.fragmentContentId = fragmentContentId;
        showTab(0);
        rgs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The index is the button's position among the group's children, not its id; the third
        // child gives index 2 whatever its id.
        int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
        showTab(index);
        if (onRgsExtraCheckedChangedListener != null) {
            onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, index);
        }
    }

    private void showTab(int index) {
        // replace removes whatever fragment is in the container before adding this one, so only
        // one tab shows at a time.
        fragmentActivity.getSupportFragmentManager().beginTransaction()
                .replace(fragmentContentId, fragments.get(index)).commit();
    }

    public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
        this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
    }

    public interface OnRgsExtraCheckedChangedListener {
        void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
    }
}
