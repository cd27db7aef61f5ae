package cn.selnorex.pedometer.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    /** Open activities; each adds itself on create and removes itself on destroy. */
    public static List<Activity> activityStack = new ArrayList<Activity>();
}
