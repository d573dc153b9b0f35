/*
 * Manages GATT connections for a BLE reader on top of BaseBleGattConnector, overriding the
 * connect, MTU and priority steps. connectGatt passes the configured autoConnect flag and the
 * given GattHandler to the platform call. The MTU request and the priority request each set the
 * session state before calling BluetoothGatt, so the state names the request that is pending. A
 * negotiated MTU is passed on to the device session.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleGattConnector(context: Context, reader: BleReader, uuids: Map<Int, UuidPair>, informer: StateObserver, connectionSettings: ConnectionSettings, connectionMode: ConnectionSettings.ConnectionMode) : BaseBleGattConnector(context, reader, uuids, informer, connectionSettings, connectionMode) {
    private val connectorLogger: Logger = LoggerFactory.getLogger(BleGattConnector::class.java)!!

    override fun connectGatt(device: BluetoothDevice, gattHandler: GattHandler): BluetoothGatt? {
        return device.connectGatt(getContext(), getConnectionSettings().autoConnect(), gattHandler)
    }

    /**
     * Returns false without changing the session state when MTU negotiation is turned off.
     * Otherwise it returns whether the platform accepted the MTU request, and the negotiated size
     * arrives later through a callback.
     */
    override fun hasNotificationSupport(gatt: BluetoothGatt): Boolean {
        if (!getConnectionSettings().shouldNegotiateMtu()) {
            return false
        }
        val mtu = 517
        setSessionState(SessionState.REQUESTING_MTU_UPDATE)
        return gatt.requestMtu(mtu)
    }

    override fun requestConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int) {
        // A value of -1 means no priority is wanted, so the method returns before the session
        // state changes.
        if (connectionPriority == -1) {
            return
        }
        GattErrors.connectionPriorityToString(connectionPriority)
        setSessionState(SessionState.REQUEST_CONNECTION_PRIORITY)
        gatt.requestConnectionPriority(connectionPriority)
    }

    override fun onMtuNegotiated(mutu: Int) {
        val deviceSessionService = getDeviceSession();
        // When no device session exists, the negotiated MTU is dropped.
        if (deviceSessionService != null) deviceSessionService.onMtuChanged(mutu)
    }


}
