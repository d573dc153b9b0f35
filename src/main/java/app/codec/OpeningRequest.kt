/*
 * Groups the source device, trigger action and reader of one opening request.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class OpeningRequest(
    val source: Device,
    val trigger: OpeningTriggerAction,
    val reader: Reader
)
