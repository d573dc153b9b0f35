/*
 * Adapts the GATT session for one connection path: it reports no notification support, opens the
 * link using the settings' auto-connect flag, and then invokes a method on the new BluetoothGatt
 * through reflection. Connection priority requests are ignored, and MTU results produce nothing
 * observable.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build
import app.codec.ConnectionSettings.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
open class BleGattConnector3(
    context: Context,
    taskHandler: TaskHandler,
    uuidPairs: Map<Int, UuidPair>,
    stateObserver: StateObserver,
    connectionSettings: ConnectionSettings,
    connectionMode: ConnectionMode
) : GattSession(context, taskHandler, uuidPairs, stateObserver, connectionSettings, connectionMode) {
    private val logger: Logger = LoggerFactory.getLogger(BleGattConnector3::class.java)

    override fun hasNotificationSupport(gatt: BluetoothGatt): Boolean {
        return false
    }

    override fun connectGatt(device: BluetoothDevice, callback: GattHandler): BluetoothGatt? {
        val gatt = device.connectGatt(context, connectionSettings.autoConnect(), callback)
        // The reflective call runs before the handle is returned, so it happens on every new
        // connection before the session gets the handle.
        refreshGatt(gatt)
        return gatt
    }

    override fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int) {}
    override fun onMtuNegotiated(mtu: Int) {
        // The message is built but not logged.
        StringDecoder.decode("", '\u0003', '\u0003') + mtu + ')'
    }

    private fun refreshGatt(gatt: BluetoothGatt) {
        try {
            // Looks up a public no-argument method by a decoded name; any exception, such as a
            // missing method or a failed invoke, is caught and ignored so connecting continues.
            val localMethod = gatt.javaClass.getMethod(StringDecoder.decode("", 'W', '\u0004'))
            localMethod.invoke(gatt)
        } catch (e: Exception) {

        }
    }
}
