/*
 * Loads key=value pairs from a raw resource into one Properties object kept per instance;
 * initResRawPropFile must run before getPropsObj holds any keys.
 */
package cn.selnorex.pedometer.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads a raw resource (R.raw.server) as java.util.Properties. */
public class PropertiesUtil {
    private static final String TAG = "PropertiesUtil";
    private Properties props = new Properties();

    public void initResRawPropFile(Context context, int rawId) {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // A read failure is only logged, so the object keeps whatever entries were loaded
            // before it.
            props.load(in);
        } catch (IOException e) {
            Log.e(TAG, "initResRawPropFile: " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Returns the held object itself, so later loads into this instance show up in it.
     */
    public Properties getPropsObj() {
        return props;
    }
}
