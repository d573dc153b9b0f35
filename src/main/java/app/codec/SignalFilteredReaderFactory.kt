/*
 * Builds reader sessions from scanned devices and attaches to each a signal filter created from
 * its device name. It then unwraps those sessions back to their Reader through toReader.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class SignalFilteredReaderFactory(
    eventSink: ScanEventSink,
    taskHandler: TaskHandler,
    deviceStore: DeviceStore,
    eventListener: DeviceListener,
    private val signalFilterCreator: SignalFilterCreator
) : AbstractReaderFactory<Reader>(eventSink, taskHandler, deviceStore, eventListener) {

    override fun createDevice(deviceName: String, deviceAddress: DeviceAddress): FilteredReaderSession {
        return FilteredReaderSession(
            deviceName,
            deviceAddress.rawAddress(),
            deviceAddress,
            signalFilterCreator.createFilter(deviceName)
        )
    }

    override fun toReader(scanResult: Reader): Reader {
        // Both casts assume the argument is a FilteredReaderSession whose scanResult is a Reader;
        // any other value throws ClassCastException.
        return (scanResult as FilteredReaderSession).scanResult as Reader
    }
}
