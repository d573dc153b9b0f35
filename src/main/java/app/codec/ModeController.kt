/*
 * Builds and drives the central and peripheral Bluetooth roles according to the mode read from the
 * scan configuration. setupRoles creates and starts the roles for that mode, and resumeRoles
 * registers this controller as the mode listener and resumes a role. onResume and onPause start
 * and stop the peripheral only in DUAL mode. A mode change stops the old roles and builds new
 * ones, with lighter paths between CENTRAL and DUAL. The roles are lateinit, so a role must be
 * created before any call touches it.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import java.util.concurrent.Semaphore

class ModeController(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val executor: LooperThread,
    private val mobileKeys: MobileKeys
) : ModeNotifier.ModeListener, DeviceListener {

    private lateinit var peripheralRole: PeripheralRole
    private lateinit var centralRole: CentralRole

    /**
     * Read on every access, so it reflects the configuration's current mode rather than the mode
     * at construction.
     */
    private val bluetoothMode: BluetoothMode
        get() = scanConfiguration.bluetoothMode()

    fun createPeripheralRole(executor: LooperThread, mobileKeys: MobileKeys): PeripheralRole =
        PeripheralRole(executor, AdvertisingFilter(), ScanResultFilter(false), SeosReader(mobileKeys))

    fun createCentralRole(executor: LooperThread, mobileKeys: MobileKeys): CentralRole =
        CentralRole(executor, this, CentralScanStrategy(), PeripheralAdvertiseStrategy(), ScanResultFilter(false), SeosReader(mobileKeys))

    fun setupRoles() {
        createRoles(bluetoothMode)
        startRoles(bluetoothMode)
    }

    /**
     * Replaces any existing role object of each flagged kind; the new roles are not started here.
     */
    fun createRoles(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            centralRole = createCentralRole(executor, mobileKeys)
        }
        if (bluetoothMode.peripheral) {
            peripheralRole = createPeripheralRole(executor, mobileKeys)
        }
    }

    fun startRoles(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            centralRole.start(context, scanConfiguration)
        }
        // In DUAL the peripheral is not started here; onResume starts it.
        if (bluetoothMode.peripheral
            && bluetoothMode == BluetoothMode.PERIPHERAL
        ) {
            peripheralRole.start(context)
        }
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onResume() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralRole.start(context)
            peripheralRole.resume()
        }
    }

    override fun onPause() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralRole.stop()
        }
    }

    fun resumeRoles() {
        applyMode(bluetoothMode, true)
    }

    /**
     * With init true this controller is registered as the listener first. Only one role is
     * resumed: central if the mode has it, so DUAL resumes only central, otherwise peripheral.
     */
    fun applyMode(bluetoothMode: BluetoothMode = this.bluetoothMode, init: Boolean = true) {
        if (init) {
            scanConfiguration.setListener(this)
        }
        if (bluetoothMode.central) {
            centralRole.resume()
        } else {
            peripheralRole.resume()
        }
    }

    // Stops the roles of the given mode; once all of them have stopped, complete is posted to the executor.
    fun applyModeSync(bluetoothMode: BluetoothMode = this.bluetoothMode, init: Boolean = true, complete: (()-> Unit)? = null) {
        if (init) {
            scanConfiguration.clearListener()
        }
        // Permits equal the number of roles in the mode, e.g. DUAL gives 2 and CENTRAL gives 1.
        val b2i = { state: Boolean -> if (state) 1 else 0 }
        val count: Int = listOf(bluetoothMode.peripheral, bluetoothMode.central).sumOf(b2i)
        val semaphore = Semaphore(count)
        if (bluetoothMode.peripheral) {
            // Each acquire takes one permit before the stop, and that stop's callback gives it
            // back.
            semaphore.acquire()
            peripheralRole.stop { semaphore.release() }
        }
        if (bluetoothMode.central) {
            semaphore.acquire()
            centralRole.stop { semaphore.release() }
        }
        // The wait for all permits runs on the main-thread runner, so the caller returns at once;
        // with a count of 0, acquire(0) returns immediately, and with no complete nothing waits.
        if (complete != null) MainThreadRunner.execute {
            semaphore.acquire(count)
            executor.post { complete() }
        }
    }

    override fun onReset() {
        if (bluetoothMode.central) {
            centralRole.reset()
        }
        if (bluetoothMode.peripheral) {
            peripheralRole.reset()
        }
    }

    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        when {
            oldMode == newMode -> return
            // The peripheral is created now but started later on the executor, and only if central
            // is idle at that moment; otherwise it stays created but not started.
            oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL -> {
                createRoles(BluetoothMode.PERIPHERAL)
                executor.post {
                    if (centralRole.isIdle()) {
                        startRoles(BluetoothMode.PERIPHERAL)
                        // init false leaves the listener registration as it is.
                        applyMode(bluetoothMode = BluetoothMode.PERIPHERAL, init = false)
                    }
                }
            }
            // Only the peripheral is stopped; the central role keeps running and the listener
            // stays set.
            oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL -> {
                applyModeSync(bluetoothMode = BluetoothMode.PERIPHERAL, init = false)
            }
            else -> {
                // Clears the listener and stops the old mode's roles without waiting, then builds
                // roles for the mode the configuration now reports and re-registers the listener
                // through resumeRoles.
                applyModeSync(oldMode)
                setupRoles()
                resumeRoles()
            }
        }
    }
}
