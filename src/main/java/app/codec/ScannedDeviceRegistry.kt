/*
 * Tracks devices found while scanning, keyed by each pooled message's label, and drops those not
 * seen within the scan timeout. addOrUpdate and removeExpired share a count of connectable
 * devices. They mirror each change into the device store and raise listener events for the first
 * device, the first connectable device and the loss of devices. Subclasses build devices and
 * choose the adapted form that is stored and returned.
 */
package app.codec

import java.util.Collections
import java.util.LinkedHashMap

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Maintains a collection of scanned devices.
 */
abstract class ScannedDeviceRegistry<T : BleDevice> internal constructor(private val scanSettings: ScanEventSink, taskHandler: TaskHandler, private val deviceStore: DeviceStore, private val listener: GattHandler) {

    private val logger: Logger = LoggerFactory.getLogger(ScannedDeviceRegistry::class.java)!!

    private val devices = Collections.synchronizedMap(LinkedHashMap<String, T>())
    private val cleanupTask = NonEmptyFlusher(devices) { removeExpired(it) }
    private val scheduler = TimerScheduler(taskHandler, cleanupTask, scanSettings.scanCleanupInterval())
    private val advertisementData = AdvertisementData(scanSettings.defaultAdvertisementVendorData())
    private var deviceCount = 0 // use to keep track of how many connectable devices we have found

    /**
     * Builds a new list on each read, ordered by RSSI with the strongest first.
     */
    val deviceList get() = sortedDevices

    fun findByAddress(deviceAddress: String): T? {
        // Compares against each device's own address, ignoring case, rather than the map key,
        // which is the message label.
        return devices.values.find { device -> device.address().equals(deviceAddress, ignoreCase = true) }
    }

    open fun stopScan() {
        scheduler.stop()
        // The timer is stopped and then scheduled again, so stale devices are still removed after
        // scanning ends; cancelScan only stops it.
        scheduleCleanup()
    }

    open fun cancelScan() {
        scheduler.stop()
    }

    open fun clear() {
        devices.clear()
        // Resets the counter but calls no listener and leaves the device store unchanged.
        deviceCount = 0
    }

    fun addOrUpdate(message: PooledMessage): T {
        // Checked before insertion, so onFirstDevice fires whenever the map was empty, including
        // after clear or full expiry.
        val firstSeen = !hasDevices()
        var isNewDevice = false
        var firstConnectableDevice = false
        val address: String = message.label()
        val deviceAddress: DeviceAddress = advertisementData.parseAddress(message.payload)
        // The lambda runs only for an unknown label, so the connectable count rises once per
        // device.
        val device = devices.getOrPut(address) {
            isNewDevice = true
            createDevice(address, deviceAddress).also {
                val connectionInfo: ConnectionInfo = it.connector.getConnectionInfo()
                if (connectionInfo.isConnectable) {
                    ++deviceCount
                    if (deviceCount == 1) {
                        firstConnectableDevice = true
                    }
                }
            }
        }
        device.update(message, deviceAddress, scanSettings.rssiSensitivity())
        if (firstSeen) {
            listener.onFirstDevice()
        }
        if (firstConnectableDevice) {
            listener.onFirstConnectable()
        }
        val adaptedDevice = adaptDevice(device)
        if (isNewDevice) {
            deviceStore.add(adaptedDevice)
        } else {
            deviceStore.update(adaptedDevice)
        }
        return adaptedDevice
    }

    abstract fun createDevice(address: String, deviceAddress: DeviceAddress): T

    abstract fun adaptDevice(device: T): T

    private fun scheduleCleanup() {
        scheduler.schedule()
    }

    internal fun removeExpired(now: Long) {
        // If the map is empty on entry, nothing can be removed, so onAllDevicesRemoved is not
        // raised.
        val firstCall = !hasDevices()
        // For example, now 10000 and scanTimeout 3000 give 7000: a device last seen at 6999 is
        // removed, and one last seen at 7000 stays.
        val deviceTimeout = now - scanSettings.scanTimeout()
        devices.entries.removeAll { (_, device) ->
            if (deviceTimeout > device.scanInfo().lastSeen) {
                val connectionInfo: ConnectionInfo = device.connector.getConnectionInfo()
                if (connectionInfo.isConnectable) {
                    --deviceCount
                    // Uses <= 0, so onNoDevicesLeft fires for every expired connectable device
                    // once the count is already at or below zero.
                    if (deviceCount <= 0) {
                        listener.onNoDevicesLeft()
                    }
                }
                val adaptedDevice = adaptDevice(device)
                deviceStore.remove(adaptedDevice)
                return@removeAll true
            }
            false
        }
        if (!hasDevices() && !firstCall) {
            listener.onAllDevicesRemoved()
        }
    }

    private fun hasDevices() = devices.isNotEmpty()

    private val sortedDevices get() = devices.values.sortedByDescending { it.scanInfo().rssi }
}
