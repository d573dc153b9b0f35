/*
 * Sends analytics events to Mixpanel and keeps its super properties current. At construction it
 * registers super properties built from the token, the device name, a pipe-joined config key, the
 * registration state and the debuggable flag. Mixpanel attaches these to later events. Each
 * tracked event first passes through the interceptor list, which may change, drop or multiply it.
 * Every event that comes out is sent under its type name with an hours value and the session id
 * added. Triggers re-register trigger super properties and log an RSSI event when DeviceInfo2
 * accepts the reading.
 */
package app.codec

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class MixpanelTracker(
    context: Context,
    private val config: SettingsStore,
    private val session: SessionStore,
    private val token: String,
    private val eventParameters: EventParameters,
    private val interceptors: List<ItemFilter>
) : Listener {
    private val deviceInfo = DeviceInfo2(buildConfigKey(config), DeviceInfoStore.openPreferences(context))
    private val mixpanel = initMixpanel(context)
    private val debuggable = isDebuggable(context)
    private val logger = LoggerFactory.getLogger(MixpanelTracker::class.java)

    /**
     * These property initialisers run before this block because they are declared above it, so
     * mixpanel and debuggable are ready here.
     */
    init {
        updateSuperProperties()
    }

    /**
     * The project token passed to Mixpanel comes from StringDecoder, not from the constructor's
     * token, which is only sent as a super property value.
     */
    private fun initMixpanel(context: Context): MixpanelAPI =
        MixpanelAPI.getInstance(context, StringDecoder.decodeString("", '%', '\u0001'))

    override fun updateSuperProperties() {
        val properties = mutableMapOf<String, Any>(
            StringDecoder.decodeChars("", '\u009c', '\u008f', '\u0000') to token,
            StringDecoder.decodeString("", '\u008f', '\u0004') to config.deviceName,
            StringDecoder.decodeString("", '\u000c', '\u0004') to buildConfigKey(config),
            StringDecoder.decodeString("", 'S', '\u0002') to config.isRegistered,
            StringDecoder.decodeChars("", 'y', '(', '\u0002') to isEnabled(),
            StringDecoder.decodeString("", '\u00d7', '\u0003') to debuggable
        )
        val customEventValue = eventParameters.customEventValue()
        // A custom value adds one more key. When there is none, a super property is unregistered
        // instead, so that it stops appearing on later events.
        if (customEventValue != null) {
            properties[StringDecoder.decodeString("", 'v', '\u0004')] = customEventValue
        } else {
            mixpanel.unregisterSuperProperty(StringDecoder.decodeChars("", '\u00cf', '\u0006', '\u0001'))
        }
        mixpanel.registerSuperPropertiesMap(properties)
    }

    private fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags.hasFlag(ApplicationInfo.FLAG_DEBUGGABLE)

    override fun handleTrigger(trigger: String, rssi: Int) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(trigger))

        // An RSSI event is logged only for readings that DeviceInfo2 accepts. The trigger
        // properties above are registered either way.
        if (deviceInfo.isRssiValid(rssi)) {
            trackEvent(RssiParams(rssi))
        }
    }

    override fun startTimedEvent(event: Event.TimedEvent) {
        mixpanel.timeEvent(event.name)
    }

    /**
     * Each event that the filters return gets a fresh copy of its attributes, so the event's own
     * map stays unchanged.
     */
    override fun trackEvent(event: Event) {
        applyMiddlewares(event) {
            val properties = it.attributes.toMutableMap()

            // retryCount is read as milliseconds and cut to whole hours, for example 7,200,000
            // becomes 2 and 3,599,999 becomes 0.
            properties.put(StringDecoder.decodeChars("", '\u00a5', '\u00a3', '\u0000'), TimeUnit.MILLISECONDS.toHours(config.retryCount))
            properties.put(StringDecoder.decodeString("", '\u0018', '\u0000'), session.sessionId)
            mixpanel.trackMap(it.type.name, properties)
        }
    }

    override fun registerSuperProperties(trigger: String) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(trigger))
    }

    /**
     * A null trigger skips the first entry, so the map then holds only the empty-string entry.
     */
    private fun buildSuperProperties(trigger: String?): Map<String, Any> = buildMap<String, Any> {
        trigger?.apply { put(StringDecoder.decodeString("", 'j', '\u0001'), trigger) }
        put(StringDecoder.decodeString("", '\u00af', '\u0002'), "")
    }

    /**
     * Joins four settings with "|". For example sdkVersion "1", keyAlias "a", deviceId "d" and
     * deviceName "n" give "1|a|d|n".
     */
    private fun buildConfigKey(config: SettingsStore): String = with(config) {
        "$sdkVersion|$keyAlias|$deviceId|$deviceName"
    }

    // Runs the event through every filter in turn, then hands each resulting event to f.
    private fun applyMiddlewares(event: Event, f: (Event) -> Unit) =
        interceptors.fold<ItemFilter, Iterable<Event>>(listOf(event)) { items, interceptor -> interceptor.filterItems(items) }.forEach(f)

    /**
     * True when any bit of flag is set, so 0b0110 tested against 0b0010 gives true.
     */
    fun Int.hasFlag(flag: Int) = (this and flag) != 0

    companion object {
        private fun isEnabled(): Boolean = false
    }
}
