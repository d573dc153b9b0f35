/*
 * Holds at most one mode listener and forwards reset and mode-change notifications to it. Setting
 * a listener replaces the previous one, and notifications sent while none is set are dropped.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class ModeNotifier {

    interface ModeListener {
        fun onReset()
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }

    private var listener: ModeListener? = null

    fun setListener(listener: ModeListener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun notifyReset() {
        listener?.onReset()
    }

    fun notifyModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        listener?.onModeChanged(oldMode, newMode)
    }
}
