/*
 * Wraps the legacy BluetoothAdapter LE scan API for ScannerBase and relays matching advertisements
 * to the scanner's task handler. A single callback starts and stops scans. Each advertisement's
 * service UUID is checked against the registry's service code UUIDs, and each match posts a task
 * that wraps the device address, RSSI, raw record and receive time in a pooled message for
 * attachSession. A screen receiver is registered in onStart and removed in onStop and onPause;
 * screen-on schedules a scan with no delay and screen-off resets the scan.
 */
package app.codec;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner extends ScannerBase implements ScreenOnOffReceiver.ScreenOnOffListener {
    private static final Logger logger = LoggerFactory.getLogger(BleScanner.class);

    private final ScreenOnOffReceiver screenReceiver;
    /**
     * The same callback instance is passed to both startLeScan and stopLeScan, because stopping is
     * matched against the callback a scan was started with.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback;

    public static Logger getLogger() {
        return logger;
    }

    public BleScanner(Context context, TaskHandler taskHandler, KeyStore2 uuidRegistry, ScanEventSink scanEvents) {
        super(context, taskHandler, uuidRegistry, scanEvents);
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                onDeviceFound(device, rssi, scanRecord);
            }
        };
        screenReceiver = new ScreenOnOffReceiver(this, context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unregistering first keeps a repeated onStart from stacking a second registration of the
        // same receiver.
        screenReceiver.unRegister();
        screenReceiver.register();
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public void onScreenOn() {
        scheduleScan(0);
    }

    @Override
    public void onScreenOff() {
        resetScan();
    }

    @Override
    public void onStop() {
        screenReceiver.unRegister();
    }

    @Override
    public void onPause() {
        screenReceiver.unRegister();
    }

    @Override
    public void onAbort() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public boolean isScanAllowed() {
        // Scanning needs Bluetooth on, the permission granted and no active block; any one failing
        // disables it.
        return (isBluetoothOn() && PermissionUtil.hasPermission(context) && !isScanBlocked());
    }

    private void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        // Get the service UUID enclosed in the scan advertisement
        final UUID serviceUUID = AdvertisementData.extractServiceUuid(scanRecord);
        // The time is taken when the advertisement arrives, not when the posted task runs, so
        // queue delay does not shift it; elapsedRealtime keeps counting through device sleep.
        final long now = SystemClock.elapsedRealtime();
        // Go through all the UUIDs in the registry and see if the service UUID is in there
        Map<?, ? extends UuidPair> registry = uuidRegistry.lockServiceCodeUuids();
        // A task is posted for every matching pair, so two registry entries with the same service
        // UUID queue two tasks for one advertisement.
        for (UuidPair pair : registry.values()) {
            if (pair.getServiceUuid().equals(serviceUUID)) {
                // It is one we are interested in, so process it later
                taskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final PooledMessage pMessage = PooledMessage.obtain(device.getAddress(), rssi, scanRecord,
                                    now);
                            // The pooled message is recycled as soon as attachSession returns, so
                            // it is valid only during that call.
                            attachSession(pMessage);
                            pMessage.recycle();

                        } catch (SecurityException e) {
                            getLogger();
                            e.getMessage();
                        }
                    }

                });
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean stopScan() {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // With no adapter there is nothing to stop, and the method still reports success.
            if (adapter != null) {
                adapter.stopLeScan(scanCallback);
            }
        } catch (Exception e) {
            // Stopping is best effort
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean startScan() throws SecurityException {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // A null adapter throws here and is caught below, so startScan returns false instead
            // of propagating.
            return (adapter.startLeScan(scanCallback));
        } catch (SecurityException exception) {
            exception.getMessage();

        } catch (Exception exception) {
            exception.getMessage();
        }
        return false;
    }

}
