/*
 * Makes every direct child of the settings_rows group clickable and sends all taps to one handler.
 * A tagged row restarts MainActivity with its tag as the dateType extra, then finishes the current
 * activity with a slide animation.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lbb.w00x.R;

/**
 * The settings list. Each row's tag is the dateType key with which MainActivity opens that page;
 * the device row, which has none, opens SetUpDeviceActivity.
 */
public class TabSettingActivity extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tab_setting_view, container, false);
        ViewGroup rows = (ViewGroup) rootView.findViewById(R.id.settings_rows);
        // Only direct children are wired; a row nested deeper gets no listener.
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) {
            startActivity(new Intent(getActivity(), SetUpDeviceActivity.class));
            return;
        }
        Intent mIntent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", (String) v.getTag());
        mIntent.putExtras(bundle);
        getActivity().startActivity(mIntent);
        // overridePendingTransition comes right after startActivity and finish, where it sets the
        // animation of this switch.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
