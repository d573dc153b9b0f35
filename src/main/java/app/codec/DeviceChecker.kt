/*
 * Decides whether a connection mode is allowed on the running device by testing its lowercased
 * build properties against a set of predicates.
 */
package app.codec

import android.os.Build
import app.codec.ConnectionSettings.ConnectionMode
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DeviceChecker @JvmOverloads constructor(
    val predicates: Set<(String, String, String) -> Boolean> = setOf(
        { manufacturer, deviceModel, product ->
            manufacturer == StringDecoder.decode("", '\u0094', '\u0005') &&
                    product == StringDecoder.decode("", '|', '\u0005')
        }
    )
) {
    private val logger: Logger = LoggerFactory.getLogger(DeviceChecker::class.java)

    // Yields ALLOWED when at least one predicate accepts manufacturer, model and product, in that
    // order; an empty set yields NOT_ALLOWED.
    fun evaluate(): ConnectionMode =
            if (predicates.any { it(manufacturer, model, product) }) {
                ConnectionMode.ALLOWED
            } else {
                ConnectionMode.NOT_ALLOWED
            }

    companion object {
        private val fallbackValue = StringDecoder.decode("", '\u0099', '\u0001')

        /**
         * These values are read once when the companion loads and are lowercased with the default
         * locale; a null property becomes the decoded fallback.
         */
        private val manufacturer = Build.MANUFACTURER?.lowercase(Locale.getDefault()) ?: fallbackValue
        private val product = Build.PRODUCT?.lowercase(Locale.getDefault()) ?: fallbackValue
        private val model = Build.MODEL?.lowercase(Locale.getDefault()) ?: fallbackValue
    }
}
