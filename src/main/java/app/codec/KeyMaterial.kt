/*
 * Holds a key's raw bytes and its type as a plain, subclassable KeyProvider.
 */
package app.codec

import app.codec.KeyProvider.Type

open class KeyMaterial(
    override val payload: ByteArray,
    override val type: Type
) : KeyProvider
