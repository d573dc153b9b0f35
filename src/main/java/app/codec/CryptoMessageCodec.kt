/*
 * Packs an array of byte chunks into one encrypted record and unpacks it again. On the way in,
 * each chunk is Base64-encoded and the parts are joined with a delimiter into a UTF-8 string,
 * which goes to encryptBytes. On the way out, decryptBytes yields that string, which is split and
 * Base64-decoded back into chunks. Every failure path posts a status event through emit before
 * rethrowing. Non-API exceptions are wrapped in an ApiException, while decrypt returns raw bytes
 * and signals only an invalid key.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException

abstract class CryptoMessageCodec : CipherTransport {
    private val log: Logger = LoggerFactory.getLogger(CryptoMessageCodec::class.java)!!

    /**
     * Charset and Base64 decode errors become DATA_STORAGE_DECRYPTION_FAILED, and an ApiException
     * from decryptBytes is rethrown unchanged; DECRYPTION_FAILED is emitted first in all three
     * cases.
     */
    open fun decryptToChunks(encrypted: EncryptedRecord): Array<ByteArray> {
        try {
            val joined = decryptBytes(encrypted).toString(Charsets.UTF_8)
            return fromBase64List(splitParts(joined))
        } catch (e: UnsupportedEncodingException) {
            emit(StatusEvent(StatusEvent.Kind.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            emit(StatusEvent(StatusEvent.Kind.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            emit(StatusEvent(StatusEvent.Kind.DECRYPTION_FAILED))
            throw e
        }
    }

    @Throws(ApiException::class)
    open fun decrypt(encrypted: EncryptedRecord): ByteArray {
        try {
            return decryptBytes(encrypted)
        } catch (ex: ApiException) {
            // Only an ApiException caused by InvalidKeyException produces an InvalidKeyEvent; any
            // other ApiException propagates with no event.
            if (ex.cause is InvalidKeyException) {
                emit(InvalidKeyEvent())
            }
            throw ex
        }
    }

    /**
     * The password, which may be null, is passed through untouched; a charset error becomes
     * DATA_STORAGE_ENCRYPTION_FAILED, and ENCRYPTION_FAILED is emitted before either exception
     * leaves.
     */
    open fun encryptChunks(chunks: Array<ByteArray>, password: String?): EncryptedRecord {
        try {
            return encryptBytes(
                joinParts(toBase64List(chunks)).toByteArray(Charsets.UTF_8),
                password
            )
        } catch (e: UnsupportedEncodingException) {
            emit(StatusEvent(StatusEvent.Kind.ENCRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            emit(StatusEvent(StatusEvent.Kind.ENCRYPTION_FAILED))
            throw e
        }
    }

    // Forwards the event to the internal dispatcher, if the running MobileKeys instance has one.
    private fun emit(event: Payload) {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        // as? yields null when the instance does not implement InternalKeysApi, and so does a
        // missing dispatcher, so the event is dropped without an exception.
        val internalKeys = mobileKeys as? InternalKeysApi
        internalKeys?.eventDispatcher()?.onEvent(event)
    }

    // Splits on the delimiter and drops trailing empty parts.
    private fun splitParts(joined: String): List<String> {
        val split: List<String> = joined.split(StringDecoder.decode("", '\u00f0', '\u0003'))
        // Walks backward from the end; after previous() returns a non-empty part, nextIndex() is
        // that part's index. For example, with ["a","b","",""], it skips indexes 3 and 2, stops at
        // "b" with nextIndex 1, and take(2) gives ["a","b"].
        val iter = split.listIterator(split.size)
        while (iter.hasPrevious()) {
            if (!iter.previous().isEmpty()) {
                return split.take(iter.nextIndex() + 1)
            }
        }
        // Reached when every part is empty, such as when the decrypted text is empty, so
        // decryptToChunks then returns an empty array.
        return listOf()
    }

    private fun toBase64List(chunks: Array<ByteArray>): List<String> {
        val out: MutableList<String> = ArrayList(chunks.size)
        for (chunk in chunks) {
            out.add(Base64.toBase64String(chunk))
        }
        return out
    }

    private fun fromBase64List(parts: List<String>): Array<ByteArray> {
        val out: MutableList<ByteArray> = ArrayList(parts.size)
        for (part in parts) {
            // Malformed Base64 makes decode throw DecoderException, which decryptToChunks catches
            // and maps to a decryption failure.
            out.add(Base64.decode(part))
        }
        return out.toTypedArray<ByteArray>()
    }

    private fun joinParts(parts: List<String>): String {
        return parts.joinToString(StringDecoder.decode("\t", '\u00db', '\u0005'))
    }
}
