/*
 * Opens a GATT connection for the shared connector base. The auto-connect, transport and PHY
 * choices all come from the connection settings instead of fixed values.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build

import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Connects GATT using the auto-connect, transport and PHY flags of the connection settings.
 */
@TargetApi(Build.VERSION_CODES.O)
class BleGattConnector2(
    context: Context,
    taskHandler: TaskHandler,
    uuids: Map<Int, UuidPair>,
    stateObserver: StateObserver,
    settings: ConnectionSettings,
    mode: ConnectionSettings.ConnectionMode,
) : BaseGattConnector(context, taskHandler, uuids, stateObserver, settings, mode) {

    override fun connectGatt(device: BluetoothDevice, gattHandler: GattHandler): BluetoothGatt? {
        // Uses the five-argument connectGatt overload from Android O, hence the TargetApi
        // annotation. gattHandler must also be a BluetoothGattCallback, or the cast throws
        // ClassCastException.
        return device.connectGatt(context, settings.autoConnect(),
            gattHandler as BluetoothGattCallback,
            settings.transportFlags(),
            settings.physicalFlags())
    }
}
