/*
 * Hex conversions that delegate to HexUtils, plus a UUID-to-bytes conversion.
 */
package app.codec

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun toHex(bytes: ByteArray): String = HexUtils.toHex(bytes)

fun toBytes(hex: String): ByteArray = HexUtils.toBytes(hex)

/**
 * Writes the most then the least significant bits in ByteBuffer's default big-endian order, giving
 * the UUID's standard 16-byte layout.
 */
fun uuidToBytes(uuid: UUID): ByteArray =
    ByteBuffer.wrap(ByteArray(16))
        .putLong(uuid.mostSignificantBits)
        .putLong(uuid.leastSignificantBits)
        .array()
