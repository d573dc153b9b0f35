/*
 * Runs a Bluetooth GATT server that admits one peer at a time and feeds that peer's subscriptions,
 * reads and writes into a device session. startServer opens the server and registers one primary
 * service per configured index, each with a write-without-response, notify-capable characteristic
 * and one descriptor, waiting after each registration until the callback confirms it. Events
 * relayed by GattServerCallback (connect, subscribe, read, write, MTU change, disconnect) are
 * first matched against the single stored PeerConnection by device address. A matching event then
 * refreshes that connection and advances the session state. Every state change passes through
 * setState, which records it and forwards it to the session handler; sendNotification needs the
 * service and characteristic UUIDs that a subscription records.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.util.UUID
import java.util.concurrent.Semaphore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class BleGattServerController(
    taskHandler: TaskHandler,
    context: Context,
    serverSettings: ServerSettings,
    gattTableConfig: GattTableConfig
) : BaseGattServer(taskHandler, context, serverSettings, gattTableConfig) {
    private val logger: Logger = LoggerFactory.getLogger(BleGattServerController::class.java)!!

    /**
     * The only admitted peer; null means none, and while it is set every other connecting device
     * is cancelled in connectDevice.
     */
    private var connection: PeerConnection? = null
    private var callback: GattServerCallback? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Set together with characteristicUuid in onNotificationsEnabled and cleared in stopServer;
     * sendNotification looks up the target characteristic through both.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * Last value given to setState; onDeviceDisconnected passes it to removeSession before
     * replacing it with DISCONNECTED.
     */
    private var state: SessionState = SessionState.CLOSED

    @Suppress("NestedBlockDepth", "LongMethod")
    override fun startServer(): Boolean {
        val config = gattTableConfig()
        // Starts with zero permits, so each acquire below blocks until the service-added callback
        // releases one, pairing every addService with its completion.
        val lock = Semaphore(0)
        val serverCallback = GattServerCallback(
            taskHandler = taskHandler(),
            controller = this,
            onServiceAddedCallback = { _: Int, _: BluetoothGattService -> lock.release() }
        )
        callback = serverCallback
        // When the platform returns no server, startServer returns false and onServerStarted is
        // not called.
        val bluetoothGattServer = bluetoothManager().openGattServer(context(), serverCallback)
            ?: return false

        gattServer = bluetoothGattServer
        logger.debug(uugugg.bК041A041A041A041AКК("", '\u008e', '\u00a8', '\u0002') + bluetoothGattServer.hashCode().toPaddedHex())

        // Each index gives a distinct service and characteristic UUID derived from the configured
        // bases, while every service uses the same descriptor UUID.
        for (i in config.indices()) {
            val serviceUuid = ConnectionInfo.serviceUuid(config.baseServiceUuid(), i)
            val charUuid = ConnectionInfo.characteristicUuid(config.baseCharacteristicUuid(), i)
            val descriptorUuid = UUID.fromString(config.descriptorUuidString())

            logger.debug(
                uugugg.bКК041A041A041AКК("", '7', '\u0003') + serviceUuid +
                    uugugg.bК041A041A041A041AКК("", '\u00a5', '\u00c7', '\u0000') + charUuid +
                    uugugg.bКК041A041A041AКК("", 'd', '\u0001') + descriptorUuid
            )

            serverCallback.attachServer(bluetoothGattServer)

            val descriptor = BluetoothGattDescriptor(
                descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ
            )
            // The descriptor starts out holding the enable-notification value.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            // Peers can write without response and subscribe to notifications; no read property is
            // declared.
            val characteristic = BluetoothGattCharacteristic(
                charUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
            ).also {
                it.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                it.addDescriptor(descriptor)
            }

            val service = BluetoothGattService(
                serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            ).also {
                it.addCharacteristic(characteristic)
            }

            // addService completes asynchronously, so the next service is only built after the
            // callback has released the semaphore for this one.
            bluetoothGattServer.addService(service)
            // wait until the callback reports the service as added
            lock.acquire()
        }

        // Reached only after every index has been registered.
        sessionHandler().onServerStarted()

        return true
    }

    override fun stopServer(): Boolean {
        // With no open server this does nothing and still returns true; the stored connection and
        // state are left untouched either way.
        gattServer?.let { server ->
            logger.debug(uugugg.bК041A041A041A041AКК("", '\u008a', '\u00e4', '\u0000') + server.hashCode().toPaddedHex())

            server.close()
            gattServer = null
            callback = null
            serviceUuid = null
            characteristicUuid = null

            sessionHandler().onServerStopped()
        }

        return true
    }

    @Suppress("LongMethod", "MaxLineLength")
    fun connectDevice(device: BluetoothDevice) {
        // Before startServer has succeeded there is no server, so the call is ignored.
        val server = gattServer ?: return

        // The connection is accepted first, so every rejection path below has to cancel it again
        // through rejectDevice.
        server.connect(device, false)

        val rejectDevice: (String) -> Unit = { reason ->
            logger.debug(reason)
            server.cancelConnection(device)
        }

        // Enforces the single-peer rule: a second device is cancelled while one is connected, and
        // the log names both addresses.
        if (connection != null) {
            val msg = uugugg.bКК041A041A041AКК("", 'c', '\u0001') + connection!!.device.address +
                uugugg.bК041A041A041A041AКК("", '\u00de', '`', '\u0003') + device.address
            rejectDevice(msg)
            return
        }

        logger.debug(uugugg.bКК041A041A041AКК("", '$', '\u0001') + device.address)

        val deviceInfo = DeviceInfo(device.address, device.name)

        // find a session matching the connecting peer
        val session = sessionHandler().findSession(deviceInfo)
        // The peer is also refused when no session matches its address and name, or when the
        // matching session declines it.
        if (session == null || !session.canConnect(deviceInfo)) {
            val msg = uugugg.bКК041A041A041AКК("", '\u00e1', '\u0003') + deviceInfo.address()
            rejectDevice(msg)
            return
        }

        // The connection is stored before CONNECTED is published, so listeners reacting to that
        // state already see the peer.
        connection = PeerConnection(deviceInfo, device, session)

        setState(SessionState.CONNECTED)
    }

    /**
     * The state is set to TIMEOUT before onDeviceDisconnected runs, so removeSession receives
     * TIMEOUT and the session then moves to DISCONNECTED. Sessions are closed when closeSessions
     * is true, even when no peer was connected.
     */
    override fun disconnect(closeSessions: Boolean) {
        if (gattServer != null && connection != null) {
            logger.debug(uugugg.bКК041A041A041AКК("", '\u0016', '\u0003') + connection!!.device.address)
            gattServer!!.cancelConnection(connection!!.device)
            setState(SessionState.TIMEOUT)
            onDeviceDisconnected(connection!!.device)
            connection = null
        }
        if (closeSessions) {
            closeAll()
        }
    }

    /**
     * Returns the stored connection only when it exists and its address matches the device.
     * Otherwise it logs, runs noSessionBlock and throws NullPointerException.
     */
    private inline fun requireSession(msg: String, device: BluetoothDevice, noSessionBlock: () -> Unit): PeerConnection {
        if (connection == null) {
            logger.error(msg + uugugg.bКК041A041A041AКК("", 'X', '\u0000'))
            noSessionBlock.invoke()
            throw NullPointerException()
        }

        if (device.address != connection!!.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", '\u008e', '\u0000') + device.address +
                    uugugg.bК041A041A041A041AКК("", '\u00ad', '\u00f9', '\u0002') + connection!!.device.address
            )
            noSessionBlock.invoke()
            throw NullPointerException()
        }

        return connection!!
    }

    /**
     * Events for an address other than the stored peer are only logged, so a stray disconnect
     * cannot end the current session.
     */
    fun onDeviceDisconnected(device: BluetoothDevice) {
        val msgHeader = uugugg.bКК041A041A041AКК("", '\u00f6', '\u0003')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bКК041A041A041AКК("", '\u00c1', '\u0003'))
            return
        }
        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", 'z', '\u0003') + device.address +
                    uugugg.bК041A041A041A041AКК("", '\u00e9', '\u008c', '\u0002') + connection.device.address
            )
            return
        }
        // The session handler learns how the session ended from the state set before this point,
        // for example TIMEOUT when called from disconnect.
        sessionHandler().removeSession(connection.deviceInfo, state)

        connection.session.close()
        setState(SessionState.DISCONNECTED)
        this.connection = null
    }

    fun onNotificationsEnabled(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val msgHeader = uugugg.bКК041A041A041AКК("", '\u0010', '\u0005')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bК041A041A041A041AКК("", 'v', '\u0089', '\u0001'))
            return
        }
        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", '\u00ae', '\u0005') + device.address +
                    uugugg.bКК041A041A041AКК("", '\u00c5', '\u0004') + connection.device.address
            )
            return
        }

        // Subscribing marks the peer as subscribed and records which characteristic the peer
        // subscribed to, so later notifications go to that characteristic's service.
        connection.deviceInfo.setSubscribed(true)
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid
        setState(SessionState.SUBSCRIBED)

        updateConnection(connection, device)
    }

    fun onReadRequest(device: BluetoothDevice) {
        val msgHeader = uugugg.bКК041A041A041AКК("", 'Q', '\u0000')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bКК041A041A041AКК("", '"', '\u0003'))
            return
        }

        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", '\u00ae', '\u0001') + device.address +
                    uugugg.bК041A041A041A041AКК("", '\u00e3', '\u0014', '\u0003') + connection.device.address
            )
            return
        }

        // A read request returns no data itself; it only refreshes the connection and lets
        // transmitOrReceive either notify pending bytes or switch to RECEIVE.
        updateConnection(connection, device)

        transmitOrReceive(connection.session, device.address)
    }

    override fun sendNotification(address: String, bytes: ByteArray): Boolean {
        if (gattServer == null || connection == null) {
            return false
        }

        // Nothing is sent unless the address is the stored peer's and that peer has enabled
        // notifications.
        if (connection!!.deviceInfo.address() != address || !connection!!.deviceInfo.isSubscribed()) {
            return false
        }

        val service = gattServer!!.getService(serviceUuid)
        val characteristicToSend = service.getCharacteristic(
            characteristicUuid
        )
        characteristicToSend.value = bytes

        // The false argument asks for a notification rather than a confirmed indication.
        return gattServer!!.notifyCharacteristicChanged(connection!!.device, characteristicToSend, false)
    }

    fun onWriteRequest(device: BluetoothDevice, bytes: ByteArray) {
        val msgHeader = uugugg.bКК041A041A041AКК("", '\u00e0', '\u0004')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bКК041A041A041AКК("", '\u00f3', '\u0005'))
            return
        }

        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bК041A041A041A041AКК("", 'M', '\u0011', '\u0001') + device.address +
                    uugugg.bКК041A041A041AКК("", '\u00b6', '\u0002') + connection.device.address
            )
            return
        }

        // The session is reset before the new bytes are stored, so each write begins a fresh
        // exchange; storeWrite and transmitOrReceive then run in that order.
        connection.session.reset()
        updateConnection(connection, device)

        logger.info(
            uugugg.bКК041A041A041AКК("", '\u00fc', '\u0004') + HexUtils.toHex(bytes) +
                uugugg.bКК041A041A041AКК("", 'Q', '\u0003') + device.address
        )
        connection.session.storeWrite(bytes)
        transmitOrReceive(connection.session, device.address)
    }

    fun onNotificationsDisabled(device: BluetoothDevice) {
        val msgHeader = uugugg.bКК041A041A041AКК("", 'g', '\u0003')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bКК041A041A041AКК("", '\u00ac', '\u0001'))
            return
        }

        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", '\u00ea', '\u0001') + device.address +
                    uugugg.bКК041A041A041AКК("", '5', '\u0002') + connection.device.address
            )
            return
        }

        // Only the subscribed flag is cleared; the recorded service and characteristic UUIDs stay
        // until stopServer.
        connection.deviceInfo.setSubscribed(false)
        updateConnection(connection, device)

        setState(SessionState.UNSUBSCRIBED)
    }

    /**
     * Chooses the next step from the session: with pending bytes the state becomes TRANSMIT and
     * those bytes are notified; otherwise the state becomes RECEIVE to wait for the next write.
     */
    private fun transmitOrReceive(session: DeviceSession, deviceAddress: String) {
        if (session.hasPendingData()) {
            setState(SessionState.TRANSMIT)
            val bytes = session.pendingBytes()
            sendNotification(deviceAddress, bytes)
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        val msgHeader = uugugg.bКК041A041A041AКК("", ')', '\u0005')
        val connection = connection
        if (connection == null) {
            logger.error(msgHeader + uugugg.bКК041A041A041AКК("", ',', '\u0003'))
            return
        }

        if (device.address != connection.device.address) {
            logger.error(
                uugugg.bКК041A041A041AКК("", '\u0082', '\u0004') + device.address +
                    uugugg.bКК041A041A041AКК("", '@', '\u0004') + connection.device.address
            )
            return
        }

        updateConnection(connection, device)

        // The new MTU is handed to the session after the stored connection has been refreshed.
        connection.session.setMtu(mtu)
    }

    private fun updateConnection(connection: PeerConnection, device: BluetoothDevice) {
        // The data class copy keeps deviceInfo and session and replaces only the BluetoothDevice
        // with the one from the latest event.
        this.connection = connection.copy(device = device)
    }

    /**
     * Keeps the local state and the session handler's view in step: the field is updated first,
     * then listeners are notified with the same value.
     */
    private fun setState(newState: SessionState) {
        state = newState
        sessionHandler().notifyState(newState)
    }

    // the connected peer together with its session
    data class PeerConnection(val deviceInfo: DeviceInfo, val device: BluetoothDevice, val session: DeviceSession)
}
