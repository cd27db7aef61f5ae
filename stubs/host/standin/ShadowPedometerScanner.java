// Stands in for the pedometer device under Robolectric: its advertisement. A started LE scan
// hears the pedometer (name ShadowPedometerGatt.NAME, address ShadowPedometerGatt.ADDRESS,
// service UUID of BluetoothLeService) shortly after, on the main looper, unless the scan was
// stopped or its filters exclude it.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import cn.selnorex.pedometer.service.BluetoothLeService;

/**
 * Each started LE scan is answered once on the main looper with one built advertisement for the
 * pedometer address: flags, complete local name and 128-bit service UUID, at RSSI -55. It reaches
 * the callback only if that callback is still registered and a filter matches or none was given.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowPedometerScanner extends ShadowBluetoothLeScanner {

    @Implementation
    protected void startScan(final List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        final ScanResult result = advertisement();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getScanCallbacks().contains(callback) && matches(filters, result)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, complete local name and the 128-bit service UUID, as the pedometer advertises them. */
    private static ScanResult advertisement() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ShadowPedometerGatt.ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(ShadowPedometerGatt.NAME);
        byte[] name = ShadowPedometerGatt.NAME.getBytes(Charset.forName("UTF-8"));
        UUID uuid = BluetoothLeService.UUID_PEDOMETER_SERVICE;
        ByteBuffer adv = ByteBuffer.allocate(3 + 2 + name.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] { 2, 0x01, 0x06 });
        adv.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
        adv.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -55, SystemClock.elapsedRealtimeNanos());
    }
}
