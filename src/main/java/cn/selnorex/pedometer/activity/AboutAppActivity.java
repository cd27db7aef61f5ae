/*
 * Inflates the about view and fills its version line with the package's versionName, read through
 * the hosting activity's PackageManager.
 */
package cn.selnorex.pedometer.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lbb.w00x.R;

/**
 * The app's name and version. Its return button calls MainActivity.btn_return_clicked.
 */
public class AboutAppActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_view, container, false);
        // Stays empty if the package lookup throws, so the version string is still formatted, only
        // without a number.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.tv_version)).setText(getString(R.string.version, version));
        return rootView;
    }
}
