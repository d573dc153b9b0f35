/*
 * Holds one reader's scan state as a fixed Reader value: the reported and raw RSSI, the last scan
 * time, the movement and the scan history. Every value is set in the constructor and returned
 * unchanged by the overridden getters.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ScanResult extends Reader {
    private final int rssi;

    private final int rawRssi;

    private final long timestamp;

    private final Movement movement;

    private final Collection<Long> history;

    public ScanResult(final int rssi, final int rawRssi, final long timestamp, final String designer, final String sharedKey,
                      final DeviceAddress address, final Movement movement, final Collection<Long> history) {
        super(designer, sharedKey, address);

        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.timestamp = timestamp;
        this.movement = movement;
        // The history is copied and then wrapped, so later changes to the caller's collection do
        // not show here and callers cannot modify it; a null history fails in the ArrayList
        // constructor.
        this.history = Collections.unmodifiableCollection(new ArrayList<Long>(history));
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public int rawRssi() {
        return rawRssi;
    }

    @Override
    public long lastScanTimeStamp() {
        return timestamp;
    }

    @Override
    public Collection<Long> scanHistory() {
        return history;
    }

    @Override
    public Movement getMovement() {
        return movement;
    }

}
