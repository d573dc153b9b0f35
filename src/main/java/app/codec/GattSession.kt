/*
 * Drives one BLE GATT connection through connect, service discovery, notification subscription and
 * chunked writes, and reports each state change to a StateObserver. Subclasses supply the
 * platform-specific calls: opening the GATT, requesting priority, handling the MTU and checking
 * notification support. The GattHandlerImpl built in connect feeds Android callbacks back into the
 * public on... methods. The fields gatt, device, channel, characteristic and serviceKey hold the
 * shared session state: connect fills gatt and device, discovery picks serviceKey, and
 * subscription sets characteristic. closeGatt clears everything except serviceKey and
 * characteristic.
 */
package app.codec

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.lang.reflect.InvocationTargetException
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * uuidPairs maps an int key to a service/characteristic UUID pair. connectionMode decides when
 * connectionSettings.connectionPriority is requested: DIRECT asks right after connectGatt, SLOW
 * asks once the link reports connected.
 */
abstract class GattSession(
    val context: Context,
    private val taskHandler: TaskHandler,
    private val uuidPairs: Map<Int, UuidPair>,
    private val stateObserver: StateObserver,
    val connectionSettings: ConnectionSettings,
    private val connectionMode: ConnectionMode
) : SessionCallback {
    private val logger: Logger = LoggerFactory.getLogger(GattSession::class.java)!!
    /**
     * Assigned at the start of connect, before bind is checked, and cleared only by closeGatt.
     */
    var channel: DeviceSession? = null
        private set
    /**
     * Callbacks whose gatt differs from this one are dropped by onSessionEvent.
     */
    private var gatt: BluetoothGatt? = null
    var device: BleDevice? = null
        private set

    private var gattHandler: GattHandler? = null
    /**
     * Stays -1 until findServiceKey succeeds. The serviceUuid and characteristicUuid getters fail
     * on !! before then, unless uuidPairs has a -1 key.
     */
    private var serviceKey = -1
    /**
     * Set by subscribeNotifications; writeCharacteristic throws while it is still null.
     */
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Counts connection attempts left. connect takes one off, and only scheduleReconnect (on
     * exhaustion) and closeGatt put it back to MAX_RETRIES.
     */
    private var retriesLeft = MAX_RETRIES
    private var state = SessionState.CLOSED
    abstract fun onMtuNegotiated(mtu: Int)
    abstract fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int)
    abstract fun connectGatt(device: BluetoothDevice, handler: GattHandler): BluetoothGatt?
    abstract fun hasNotificationSupport(gatt: BluetoothGatt): Boolean

    /**
     * A final state, as judged by SessionState.isFinal, makes the session ignore further
     * connection and discovery callbacks.
     */
    val isActive: Boolean
        get() = !state.isFinal

    /**
     * Handles a failure raised for a specific gatt. The device is captured first so the observer
     * is told which device it was, together with the state that disconnectGatt leaves behind.
     */
    override fun onSessionEvent(gatt: BluetoothGatt,
                                exception: BleException
    ) {
        if (gatt != this.gatt) return

        val connected = device
        disconnectGatt()
        stateObserver.onStateChanged(connected, state)

    }

    /**
     * Returns false without changing state if the channel refuses to bind. It also returns false,
     * after state is already CONNECTING and one retry is spent, if connectGatt yields null. Each
     * call builds a fresh GattHandler, so a reconnect never reuses the old callback object.
     */
    fun connect(device: BleDevice, channel: DeviceSession): Boolean {

        device.address()
        this.channel = channel
        if (!channel.bind(device)) return false

        setState(SessionState.CONNECTING)

        val remoteDevice = getRemoteDevice(context, device.address())

        val callback = createGattHandler()
        gattHandler = callback

        // Worked count: starting from 3, the first attempt leaves 2, and two reconnects bring it
        // to 0. The next disconnect then ends the retries in scheduleReconnect.
        retriesLeft--

        val gatt = connectGatt(remoteDevice, callback) ?: return false

        this.gatt = gatt
        this.device = device

        if (connectionMode == ConnectionMode.DIRECT) {
            requestConnectionPriority(gatt, connectionSettings.connectionPriority)
        }

        return true
    }

    private fun createGattHandler(): GattHandler {
        return GattHandlerImpl(taskHandler, this)
    }

    /**
     * Does nothing without a gatt. It invokes the Thread method with 100 as its argument, then
     * sets DISCONNECTING and calls disconnect. Fields are not cleared here, so closeGatt must
     * follow to release the connection.
     */
    fun disconnectGatt() {
        val gatt = gatt ?: return

        // static Thread method looked up by name
        val threadMethod = Thread::class.java.getMethod(
            NameDecoder.decode("", '@', '\u0002'),
            Long::class.javaPrimitiveType
        )
        try {
            try {
                threadMethod.invoke(null, 100L)
            } catch (e: InvocationTargetException) {
                // Rethrows the real cause so that the InterruptedException and RuntimeException
                // handlers below see the underlying type rather than the reflection wrapper.
                throw e.cause!!
            }

            setState(SessionState.DISCONNECTING)

            gatt.disconnect()
        } catch (_: RuntimeException) {
            // errors while disconnecting are ignored
        } catch (e: InterruptedException) {
            // exception is not propagated
        }
    }

    /**
     * Returns true only when close succeeds. The finally block resets every session field, closes
     * the channel and moves to CLOSED even when close throws, so the session can be reused either
     * way.
     */
    fun closeGatt(): Boolean {
        val gatt = gatt ?: return false

        try {
            // The priority goes back to BALANCED before close, overriding whatever connect or
            // onConnected requested.
            requestConnectionPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            gatt.close()
            return true
        } catch (e: RuntimeException) {
            return false
        } finally {
            this.gatt = null
            gattHandler = null
            device = null
            channel?.close()
            channel = null
            retriesLeft = MAX_RETRIES
            setState(SessionState.CLOSED)
        }
    }

    /**
     * Marks TRANSMIT before the write is attempted. A refused write throws a BleException with the
     * bytes appended in hex.
     */
    private fun writeCharacteristic(gatt: BluetoothGatt, bytes: ByteArray) {

        setState(SessionState.TRANSMIT)

        val characteristic = characteristic
        if (characteristic == null) {
            throw BleException(StringDecoder.decodeExtended("", 'H', 'e', '\u0000'), true)
        } else {
            characteristic.value = bytes

            if (!gatt.writeCharacteristic(characteristic)) {
                throw BleException(StringDecoder.decode("", 'n', '\u0000') + HexUtils.toHex(bytes), true)
            }

            HexUtils.toHex(bytes)
        }
    }


    /**
     * Ignores callbacks from another device address and any callback after a final state. The
     * branches are checked in order, so a disconnect in a state that allows reconnecting is
     * retried rather than reported. A connected event with a non-success status matches no branch
     * and is ignored.
     */
    fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {

        if (!isSameDevice(gatt)) return
        if (!isActive) return

        state.toString()
        GattErrors.connectionStateToString(newState)

        if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            onConnected(gatt)
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED && state.canReconnect()) {
            scheduleReconnect(status)
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            onDisconnected(status)
        }
    }

    /**
     * The observer receives retriesLeft, for example 2 after a first-try success. Discovery starts
     * only after the priority request.
     */
    private fun onConnected(gatt: BluetoothGatt) {

        setState(SessionState.CONNECTED)

        if (connectionMode == ConnectionMode.SLOW) {
            requestConnectionPriority(gatt, connectionSettings.connectionPriority)
        }
        stateObserver.onConnected(device, retriesLeft)
        discoverServices(gatt)
    }

    /**
     * Returns silently if gatt, channel or device is missing. The old channel and gatt are closed
     * before connect opens new ones.
     */
    private fun scheduleReconnect(status: Int) {

        val gatt = gatt ?: return
        val channel = channel ?: return
        val device = device ?: return

        // Reaching 0 means every allowed attempt has failed. State goes to DISCONNECTED and the
        // counter is refilled before the exception leaves.
        if (retriesLeft <= 0) {
            // connection retries exhausted
            setState(SessionState.DISCONNECTED)
            retriesLeft = MAX_RETRIES
            throw BleException(
                StringDecoder.decodeExtended("", 'i', '\u008f', '\u0001') + MAX_RETRIES +
                    StringDecoder.decodeExtended("", '8', '\u001e', '\u0003'),
                true
            )
        }

        GattErrors.gattConnectionStatusToMessage(status)

        channel.close()
        gatt.disconnect()
        gatt.close()

        // Only the last attempt (retriesLeft 1) invokes the Thread method, here with 200, before
        // connecting.
        if (retriesLeft == 1) {
            // static Thread method looked up by name
            val threadMethod = Thread::class.java.getMethod(
                NameDecoder.decode("", '\u00ef', '\u0001'),
                Long::class.javaPrimitiveType
            )
            try {
                try {
                    threadMethod.invoke(null, 200L)
                } catch (e: InvocationTargetException) {
                    throw e.cause!!
                }
            } catch (e: InterruptedException) {
                // exception is not propagated and the delay is ignored
            }
        }

        connect(device, channel)

    }

    /**
     * The observer sees the state from before DISCONNECTED. A non-success status goes to
     * onStateChanged and a clean one to onDisconnect. closeGatt then moves on to CLOSED.
     */
    private fun onDisconnected(status: Int) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateObserver.onStateChanged(device, state)
        } else {
            stateObserver.onDisconnect(device, state)
        }

        setState(SessionState.DISCONNECTED)
        closeGatt()
    }

    /**
     * DISCOVERING is set only after discovery has actually started; a refused start throws
     * instead.
     */
    private fun discoverServices(gatt: BluetoothGatt) {
        if (!gatt.discoverServices()) {
            throw BleException(StringDecoder.decodeExtended("", '\u00cf', '\u00ca', '\u0000'), true)
        } else {
            setState(SessionState.DISCOVERING)
        }
    }

    /**
     * Takes the first entry, in the map's iteration order, whose service the peer exposes. It
     * throws if none matches.
     */
    private fun findServiceKey(gatt: BluetoothGatt) {
        val serviceKey = uuidPairs.entries.firstOrNull {
            null != gatt.getService(it.value.serviceUuid)
        }?.key ?: throw BleException(StringDecoder.decodeExtended("", '\u00dc', '\u00a2', '\u0003'))

        this.serviceKey = serviceKey
    }

    /**
     * After DISCOVERED, notifications are subscribed here only when hasNotificationSupport returns
     * false. Otherwise subscription waits for onMtuChanged.
     */
    fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {

        if (!isActive) return

        GattErrors.gattStatusToMessage(status)

        findServiceKey(gatt)

        setState(SessionState.DISCOVERED)

        if (!hasNotificationSupport(gatt)) {
            subscribeNotifications(gatt)
        }
    }

    /**
     * Uses the UUID pair chosen by findServiceKey. The write type is set to no-response,
     * notifications are enabled locally, then ENABLE_NOTIFICATION_VALUE is written to the
     * CLIENT_CONFIG_UUID descriptor. SUBSCRIBING is set only if that write is accepted.
     */
    private fun subscribeNotifications(gatt: BluetoothGatt) {

        val characteristicUuid = characteristicUuid
        val characteristic = gatt.getService(serviceUuid)
            .getCharacteristic(characteristicUuid)
            ?: throw BleException(StringDecoder.decode("", '\u0099', '\u0004') + characteristicUuid, true)

        this.characteristic = characteristic

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        StringBuilder(StringDecoder.decodeExtended("", '\u001d', 'v', '\u0000')).append(characteristicUuid)
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)

        StringBuilder(StringDecoder.decode("", 'S', '\u0005')).append(descriptor.characteristic.uuid)

        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        if (!gatt.writeDescriptor(descriptor)) {
            throw BleException(StringDecoder.decodeExtended("", '\u00ee', 'k', '\u0000') + CLIENT_CONFIG_UUID.toString())
        } else {
            setState(SessionState.SUBSCRIBING)
        }

    }

    /**
     * The mtu reaches the subclass whatever the status, and subscription then proceeds.
     */
    fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        onMtuNegotiated(mtu)

        setState(SessionState.MTU_UPDATED)

        subscribeNotifications(gatt)
    }


    /**
     * Data for a different device address is dropped. The channel is reset before the bytes are
     * queued, and processIncoming writes the first chunk right away.
     */
    fun sendData(gatt: BluetoothGatt, bytes: ByteArray) {
        if (!isSameDevice(gatt)) {
            StringBuilder(StringDecoder.decodeExtended("", '\u00cb', '\u008a', '\u0000'))
                .append(HexUtils.toHex(bytes))
                .append(StringDecoder.decodeExtended("", '9', '\u009f', '\u0003'))
            return
        }
        val channel = channel ?: return
        channel.reset()
        HexUtils.toHex(bytes)
        channel.queue(bytes)
        processIncoming(gatt)
    }

    /**
     * Each notification from the peer lets processIncoming either write the next queued chunk or,
     * once nothing is left, switch to RECEIVE.
     */
    fun onNotification(gatt: BluetoothGatt) {
        processIncoming(gatt)
    }

    /**
     * Only one chunk is written per call, so a payload of three chunks needs this method to run
     * three times before RECEIVE is reached.
     */
    private fun processIncoming(gatt: BluetoothGatt) {
        val channel = channel ?: return
        if (channel.hasOutgoing()) {
            writeCharacteristic(gatt, channel.nextChunk())
        } else {
            setState(SessionState.RECEIVE)
        }
    }


    /**
     * serviceClass is fixed to BluetoothManager, so the when resolves to the BluetoothManager
     * lookup. Its result is cast and used to look up the device by address on the adapter.
     */
    private fun getRemoteDevice(context: Context, deviceAddress: String): BluetoothDevice {
        val getService: (String) -> Any? = context.applicationContext::getSystemService
        // resolves the system service registered for the requested manager class
        val serviceClass = BluetoothManager::class
        val bluetoothManager = when (serviceClass) {
            PowerManager::class -> getService(StringDecoder.decode("", '\u00dc', '\u0000'))
            WindowManager::class -> getService(StringDecoder.decode("", '|', '\u0000'))
            LayoutInflater::class -> getService(StringDecoder.decode("", '\u00ad', '\u0002'))
            ActivityManager::class -> getService(StringDecoder.decode("", '\u00ca', '\u0001'))
            AlarmManager::class -> getService(StringDecoder.decodeExtended("", '\u00f3', '\u0085', '\u0003'))
            NotificationManager::class -> getService(StringDecoder.decode("", ')', '\u0004'))
            KeyguardManager::class -> getService(StringDecoder.decode("", '~', '\u0005'))
            LocationManager::class -> getService(StringDecoder.decode("", '\u00e8', '\u0002'))
            SearchManager::class -> getService(StringDecoder.decodeExtended("", '\u0097', '\u00a0', '\u0003'))
            Vibrator::class -> getService(StringDecoder.decode("", '7', '\u0004'))
            ConnectivityManager::class -> getService(StringDecoder.decodeExtended("", '5', '~', '\u0003'))
            WifiManager::class -> getService(StringDecoder.decodeExtended("", '\u00d1', '(', '\u0000'))
            AudioManager::class -> getService(StringDecoder.decodeExtended("", '\u008a', 'n', '\u0000'))
            MediaRouter::class -> getService(StringDecoder.decodeExtended("", ' ', 'C', '\u0002'))
            TelephonyManager::class -> getService(StringDecoder.decode("", '\u00c3', '\u0002'))
            InputMethodManager::class -> getService(StringDecoder.decode("", '\u009e', '\u0001'))
            UiModeManager::class -> getService(StringDecoder.decodeExtended("", '\u0085', 'z', '\u0002'))
            DownloadManager::class -> getService(StringDecoder.decodeExtended("", '\u0097', '\u00f8', '\u0000'))
            BluetoothManager::class -> getService(StringDecoder.decode("", '\u0097', '\u0000'))
            BatteryManager::class -> getService(StringDecoder.decode("", 'h', '\u0001'))
            JobScheduler::class -> getService(StringDecoder.decode("", '/', '\u0005'))
            SubscriptionManager::class -> getService(StringDecoder.decode("", '\u00dd', '\u0000'))
            NetworkStatsManager::class -> getService(StringDecoder.decode("", '/', '\u0000'))
            else -> throw UnsupportedServiceException(BluetoothManager::class.simpleName!!)
        } as BluetoothManager
        return bluetoothManager
            .adapter
            .getRemoteDevice(deviceAddress)
    }

    private val serviceUuid: UUID
        get() {
            return uuidPairs[serviceKey]!!.serviceUuid
        }
    private val characteristicUuid: UUID
        get() {
            return uuidPairs[serviceKey]!!.characteristicUuid
        }


    /**
     * Compares addresses; this is false whenever no device is set.
     */
    private fun isSameDevice(gatt: BluetoothGatt): Boolean {
        val address = gatt.device.address
        return address == device?.address()
    }

    /**
     * Every transition is reported to the observer at once, on the calling thread.
     */
    fun setState(state: SessionState) {
        this.state = state
        stateObserver.onStateUpdated(state)
    }

    companion object {
        /**
         * The total number of connection attempts per session before scheduleReconnect gives up.
         */
        private const val MAX_RETRIES = 3
        const val MTU_SIZE = 517
        /**
         * Identifies the descriptor that subscribeNotifications writes ENABLE_NOTIFICATION_VALUE
         * to.
         */
        private val CLIENT_CONFIG_UUID: UUID =
            UUID.fromString(StringDecoder.decodeExtended("", '\u00a4', '\u0010', '\u0002'))
    }
}
