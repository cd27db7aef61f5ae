// Stands in for the pedometer device under Robolectric: the GATT link to the pedometer at
// ADDRESS. It accepts the connection, offers the pedometer service with the UUIDs of
// BluetoothLeService, and answers each frame written to it with 6E 01 01 <command> <status> 8F
// through the gatt callback (status 0 when the frame is well formed and its values in range).
// Every answer comes later on the main looper, as from a real device.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.selnorex.pedometer.service.BluetoothLeService;

@Implements(BluetoothGatt.class)
public class ShadowPedometerGatt extends ShadowBluetoothGatt {
    public static final String NAME = "W00X-PEDO";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    /** Last accepted frame per command: what the device now holds. */
    private static final Map<Integer, byte[]> accepted = new HashMap<Integer, byte[]>();

    @RealObject
    private BluetoothGatt gatt;
    /** Set only for a link to the pedometer; other devices keep Robolectric's plain behaviour. */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;

    public static synchronized byte[] lastAccepted(int command) {
        return accepted.get(command);
    }

    /** Forgets the accepted frames (Robolectric does not reset a custom shadow's statics: call it before each test). */
    public static synchronized void reset() {
        accepted.clear();
    }

    /** connectGatt hands every new link its callback here; a link to the pedometer is accepted. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (notifyCharacteristic == null && ADDRESS.equals(gatt.getDevice().getAddress())) {
            BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_PEDOMETER_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifyCharacteristic = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    BluetoothLeService.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            addDiscoverableService(service);
            allowCharacteristicNotification(notifyCharacteristic);
            connect();
        }
    }

    @Implementation
    protected boolean connect() {
        if (notifyCharacteristic == null) {
            return super.connect();
        }
        later(new Runnable() {
            public void run() {
                if (!isClosed()) {
                    ShadowPedometerGatt.super.connect();
                }
            }
        });
        return true;
    }

    @Implementation
    protected boolean discoverServices() {
        if (notifyCharacteristic == null) {
            return super.discoverServices();
        }
        later(new Runnable() {
            public void run() {
                if (isConnected()) {
                    ShadowPedometerGatt.super.discoverServices();
                }
            }
        });
        return true;
    }

    /** The device notifies only after the client config descriptor has been written with "enable". */
    @Implementation
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (notifyCharacteristic == null) {
            return super.writeDescriptor(descriptor);
        }
        later(new Runnable() {
            public void run() {
                if (isConnected()) {
                    if (descriptor.getCharacteristic() == notifyCharacteristic) {
                        notifying = Arrays.equals(descriptor.getValue(),
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    ShadowPedometerGatt.super.writeDescriptor(descriptor);
                }
            }
        });
        return true;
    }

    /** Both writeCharacteristic forms end here: the frame reaches the device, which answers it. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && notifyCharacteristic != null
                && BluetoothLeService.UUID_WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
            final byte[] ack = answer(characteristic.getValue());
            later(new Runnable() {
                public void run() {
                    if (isConnected() && notifying) {
                        // As the framework does: set the value, then the API 33 callback form.
                        notifyCharacteristic.setValue(ack);
                        if (Build.VERSION.SDK_INT >= 33) {
                            getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, ack);
                        } else {
                            getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
                        }
                    }
                }
            });
        }
        return written;
    }

    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Checks a frame, keeps it if accepted, and returns the acknowledgement 6E 01 01 <command> <status> 8F. */
    static byte[] answer(byte[] f) {
        int command = f != null && f.length > 2 ? f[2] & 0xFF : 0;
        boolean ok = command != 0 && f.length > 3 && f[0] == 0x6E && f[1] == 0x01
                && f[f.length - 1] == (byte) 0x8F && inRange(command, f);
        if (ok) {
            synchronized (ShadowPedometerGatt.class) {
                accepted.put(command, f.clone());
            }
        }
        return new byte[] { 0x6E, 0x01, 0x01, (byte) command, (byte) (ok ? 0 : 1), (byte) 0x8F };
    }

    /** Length as the pages build each frame, and its values in range (multi-byte values low byte first). */
    private static boolean inRange(int command, byte[] f) {
        int n = f.length;
        switch (command) {
            case 0x03:
                return n == 5;
            case 0x15: // time sync: year, month, day, hour, minute, second
                return n == 11 && in(u16(f, 3), 2000, 2099) && in(f[5], 1, 12) && in(f[6], 1, 31)
                        && in(f[7], 0, 23) && in(f[8], 0, 59) && in(f[9], 0, 59);
            case 0x0C: // personal data: sex, year, month, day, height cm, weight in 1/100 kg
                return n == 12 && in(f[3], 0, 1) && in(u16(f, 4), 1900, 2099) && in(f[6], 1, 12)
                        && in(f[7], 1, 31) && in(f[8] & 0xFF, 50, 280) && in(u16(f, 9), 2000, 40000);
            case 0x34: // units/date format, L28 form with flags 24h/date/battery
                return (n == 5 || (n == 6 && in(f[4], 0, 7))) && in(f[3], 0, 7);
            case 0x36: // preset sleep: bed hour, minute, awake hour, minute
                return n == 8 && in(f[3], 0, 23) && in(f[4], 0, 59) && in(f[5], 0, 23) && in(f[6], 0, 59);
            case 0x0D: // steps goal, five digits on the device
                return n == 8 && in(u32(f, 3), 1, 99999);
            case 0xA2: // 1 calories, 2 distance (m)
                return n == 9 && in(f[3], 1, 2) && u32(f, 4) > 0;
            case 0xB4: // notification switches, bits 0..6
                return n == 8 && in(f[3], 0, 0x7F);
            default:
                return false;
        }
    }

    private static boolean in(int v, int min, int max) {
        return v >= min && v <= max;
    }

    private static int u16(byte[] f, int i) {
        return (f[i] & 0xFF) | (f[i + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] f, int i) {
        return u16(f, i) | u16(f, i + 2) << 16;
    }
}
