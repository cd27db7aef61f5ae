/*
 * A support Fragment with no members, relying wholly on Fragment's defaults.
 */
package cn.selnorex.pedometer.activity;

import android.support.v4.app.Fragment;

public class TabSportsNewDistanceMonthActivity extends Fragment {
}
