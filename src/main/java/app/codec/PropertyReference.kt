/*
 * Presents PeripheralRole's session data as a mutable Kotlin property reference bound to one
 * PeripheralRole receiver. Reads and writes go through PeripheralRole.getSessionData and
 * setSessionData. The name and signature come from StringDecoder.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class PropertyReference(peripheralRole: PeripheralRole) : MutablePropertyReference0(peripheralRole) {
    override val name: String
        get() = StringDecoder.decodeString("", '\u0089', '\u0001')

    override fun getSignature(): String = StringDecoder.decodeChars("", 'W', '~', '\u0001')

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PeripheralRole::class.java)

    override fun get(): Any? = PeripheralRole.getSessionData(receiver as PeripheralRole)

    override fun set(value: Any?) {
        // A value that is null or not a SessionData fails the cast and throws.
        PeripheralRole.setSessionData(receiver as PeripheralRole, value as SessionData)
    }
}
