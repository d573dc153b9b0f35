/*
 * Decides whether an opening continues over BLE or is routed to the network callback. The choice
 * rests on the trigger's connection mode, whether the reader supports the network, and whether a
 * network is available.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

object OpeningTriggerHandler {
    /**
     * Returns true when the opening should continue over BLE, false when it was
     * handed to the network path or refused.
     */
    @JvmStatic
    fun handleOpening(
        context: Context?,
        trigger: OpeningTrigger,
        openingType: OpeningType,
        reader: Reader,
        openingCallback: OpeningCallback,
        fallbackCallback: FallbackAction?
    ): Boolean {
        if (trigger.connectionMode == OpeningTrigger.ConnectionMode.BLE_ONLY) return true
        // A null context counts as network available, so availability is checked only when a
        // context is given.
        val networkAvailable = context == null || NetworkTriggerHelper.isNetworkAvailable(context)
        if (reader.isNetworkSupported && networkAvailable) {
            // A null networkCondition means the network path is always taken.
            if (trigger.networkCondition == null || trigger.networkCondition.shoudlUseNetwork(reader)) {
                // The last argument permits falling back to BLE only when the trigger allows it
                // and the mode is not NETWORK_ONLY.
                openingCallback.run(
                    reader, openingType,
                    trigger.failedNetworkShouldFallbackToBle() && trigger.connectionMode != OpeningTrigger.ConnectionMode.NETWORK_ONLY
                )
                return false
            } else if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                fallbackCallback?.run()
                return false
            }
        } else if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
            fallbackCallback?.run()
            return false
        }
        return true
    }
}
