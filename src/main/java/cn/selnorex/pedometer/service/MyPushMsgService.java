package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity and stopped by SetUpDeviceActivity once the device is unbound. It is a
 * started service only; nothing binds to it.
 */
public class MyPushMsgService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
