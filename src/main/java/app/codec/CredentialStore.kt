/*
 * Loads credential data kept in SharedPreferences, decrypts it, rewrites it under a migrated key
 * and reports the outcome as a LoadResult. load runs fixed steps in order: open the preferences,
 * pick a codec, decrypt the stored blob (trying fallback keys), split it into a padded header
 * chunk plus re-encoded ASN.1 records, and write the re-encrypted chunks with an Adler-32
 * checksum. Only after that write succeeds are the old entries removed. Preference methods are
 * reached through reflection via invokeUnwrapped, and all preference names come from the companion
 * constants.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.DERApplicationSpecific
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements CredentialLoader by reading from, and writing back to, the preferences opened from
 * the given context.
 */
internal class CredentialStore(
    private val context: Context,
) : CredentialLoader {

    private val logger: Logger = LoggerFactory.getLogger(CredentialStore::class.java)!!

    /**
     * An ApiException thrown during migration escapes to the caller instead of becoming FAILED.
     * FAILED comes only from a null blob, an empty chunk list or an unsuccessful commit.
     */
    @Throws(ApiException::class)
    override fun load(): CredentialLoader.LoadResult {
        val prefs = openPrefs(context)
        val chunkCount = prefs.getInt(keyCount, 0)
        // A count that is absent (read as the default 0) or negative gives NOT_FOUND before any
        // codec is built or any decryption is tried.
        if (chunkCount <= 0) return CredentialLoader.LoadResult.NOT_FOUND

        val codec = selectCodec(prefs)
        val blob = loadBlob(prefs, codec) ?: return CredentialLoader.LoadResult.FAILED
        val chunks = splitChunks(blob)
        if (chunks.isEmpty()) return CredentialLoader.LoadResult.FAILED
        if (!migrateLegacy(chunks, prefs, codec)) return CredentialLoader.LoadResult.FAILED
        // The old entries are removed only after the migrated copy has committed, so a failed
        // write leaves the original data readable on the next call.
        if (!clearLegacy(prefs)) return CredentialLoader.LoadResult.FAILED
        return CredentialLoader.LoadResult.LOADED
    }

    // Invokes a reflected method and rethrows the exception raised by the target itself.
    private fun invokeUnwrapped(method: Method, receiver: Any, vararg args: Any?): Any? =
        try {
            method.invoke(receiver, *args)
        } catch (e: InvocationTargetException) {
            // Rethrowing the cause lets an ApiException from the target reach catch blocks such as
            // the one in tryDecrypt, which would miss it while it is wrapped.
            throw e.cause!!
        }

    /**
     * Looks up a Context method that takes a String and an int, calls it with prefsName and 0, and
     * casts the result to SharedPreferences.
     */
    private fun openPrefs(context: Context): SharedPreferences =
        invokeUnwrapped(
            Context::class.java.getMethod(
                MethodNameDecoder.decodeChars("", '\u00d6', ' ', '\u0002'),
                String::class.java,
                Int::class.javaPrimitiveType,
            ),
            context,
            prefsName,
            0,
        ) as SharedPreferences

    /**
     * Obtains an editor through a reflected no-argument method and removes the primary, secondary
     * and count keys in one commit. The Boolean from commit is returned as the result.
     */
    private fun clearLegacy(prefs: SharedPreferences): Boolean {
        val editor = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(MethodNameDecoder.decode("", '\u00a7', '\u0003')),
            prefs,
        ) as SharedPreferences.Editor
        editor.remove(keyPrimary)
        editor.remove(keySecondary)
        editor.remove(keyCount)
        return editor.commit()
    }

    /**
     * Re-encrypts the chunks under a token derived from the stored key string, and also the
     * optional payload when one exists. Writes everything in one editor commit and returns whether
     * that commit succeeded.
     */
    private fun migrateLegacy(
        chunks: Array<ByteArray>,
        prefs: SharedPreferences,
        codec: CryptoMessageCodec,
    ): Boolean {
        // The checksum covers the plaintext chunks, taken before encryption.
        val checksum = checksum(chunks)
        val key = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(
                MethodNameDecoder.decodeChars("", '\u0084', '\u00a6', '\u0001'),
                String::class.java,
                String::class.java,
            ),
            prefs,
            StringDecoder.decode("", '\u00a2', '\u0004'),
            null,
        ) as String?
        val payloadB64 = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(
                MethodNameDecoder.decode("", '\u00ac', '\u0001'),
                String::class.java,
                String::class.java,
            ),
            prefs,
            StringDecoder.decodeChars("", '\u00d8', '\u00b0', '\u0001'),
            null,
        ) as String?
        val payloadKeyB64 = payloadB64?.let {
            // The IV is read only when a payload string exists. Payload and IV are decrypted with
            // the same stored key string.
            val payloadIvB64 = invokeUnwrapped(
                SharedPreferences::class.java.getMethod(
                    MethodNameDecoder.decode("", '\u009b', '\u0003'),
                    String::class.java,
                    String::class.java,
                ),
                prefs,
                StringDecoder.decodeChars("", 'Z', '\u00ce', '\u0002'),
                null,
            ) as String?
            codec.decryptPayload(
                EncryptedRecord(
                    dataB64 = it,
                    dataFormat = EncryptedRecord.Part.KEY,
                    ivB64 = payloadIvB64,
                    ivFormat = EncryptedRecord.Part.KEY,
                    keyB64 = key,
                ),
            )
        }
        // The derived token both encrypts the chunks and is stored itself, so later reads can use
        // it.
        val migratedKey = codec.getSessionToken(key)
        val encrypted = codec.encryptChunks(chunks, migratedKey)

        val editor = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(MethodNameDecoder.decode("", '\u00d1', '\u0005')),
            prefs,
        ) as SharedPreferences.Editor
        editor.putString(
            StringDecoder.decodeChars("", '^', '\u00d7', '\u0000'),
            encrypted.getPart(EncryptedRecord.Part.DATA),
        )
        editor.putString(
            StringDecoder.decode("", '\u00d1', '\u0002'),
            encrypted.getOther(EncryptedRecord.Part.DATA),
        )
        editor.putString(
            StringDecoder.decode("", '\u00a9', '\u0005'),
            migratedKey,
        )
        editor.putLong(
            StringDecoder.decode("", '\u000f', '\u0002'),
            checksum,
        )
        // Payload entries are written only when a payload was stored; otherwise those keys are
        // left as they are.
        if (payloadKeyB64 != null) {
            val payloadIvMigrated = codec.encryptPayload(payloadKeyB64, migratedKey)
            editor.putString(
                StringDecoder.decodeChars("", '\u0081', '8', '\u0003'),
                payloadIvMigrated.dataB64,
            )
            editor.putString(
                StringDecoder.decode("", '\u00ff', '\u0005'),
                payloadIvMigrated.ivB64,
            )
        }
        return editor.commit()
    }

    /**
     * Feeds every chunk, padding included, into one Adler-32 in array order. The header's zero
     * fill and each record's unused bytes therefore affect the value, and reordering chunks
     * changes it.
     */
    private fun checksum(chunks: Array<ByteArray>): Long {
        val adler = Adler32()
        adler.reset()
        for (chunk in chunks) {
            adler.update(chunk, 0, chunk.size)
        }

        return adler.getValue()
    }

    // The first chunk holds the fixed-size header; the following ones are the re-encoded 0x61 records.
    private fun splitChunks(blob: ByteArray): Array<ByteArray> {
        val output = ArrayList<ByteArray>()
        // The first 134 bytes of the blob are copied into a zero-filled 512-byte buffer, so bytes
        // 134 to 511 of that chunk stay zero.
        val prefix = ByteArray(CHUNK_SIZE)
        val payload = blob.copyOfRange(0, HEADER_LENGTH.toInt())
        for (i in payload.indices) {
            prefix[i] = payload[i]
        }
        output.add(prefix)
        // Records are parsed from index 135 of the blob through its end.
        val body = blob.copyOfRange(HEADER_LENGTH + 1, blob.size)
        try {
            val input = ASN1InputStream(body)
            var next = input.readObject()
            // Reading stops at end of input, where readObject returns null. It also stops at the
            // first object that is not application-specific, or at one whose encoding does not
            // start with byte 97.
            while (next != null && next is DERApplicationSpecific) {
                if ((next as? DERApplicationSpecific)?.getEncoded()?.get(0) != 97.toByte()) break

                // Each record gets a zero-filled buffer of 32767 bytes, whatever its real size.
                // The bytes written are tag 97, the length via writeLength with width 2, then the
                // contents.
                val record = ByteArray(MAX_RECORD_LENGTH)
                val out = FluentOutputStream()
                val payload = next.getContents()
                out.write(97.toByte())
                out.writeLength(payload.size, 2)
                out.write(payload)

                val encoded = out.toByteArray()
                for (i in encoded.indices) {
                    record[i] = encoded[i]
                }
                output.add(record)
                next = input.readObject()
            }
        } catch (e: IOException) {
            // Keep the records read so far.
        }
        return output.toTypedArray()
    }

    /**
     * Reads the data, IV and key strings, then tries the stored key first and each entry of
     * keyCandidates after it. The first non-null decryption wins, and null means all four attempts
     * failed.
     */
    private fun loadBlob(
        prefs: SharedPreferences,
        codec: CryptoMessageCodec,
    ): ByteArray? {
        val dataBase64 = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(
                MethodNameDecoder.decode("", '\u00c1', '\u0000'),
                String::class.java,
                String::class.java,
            ),
            prefs,
            keyPrimary,
            null,
        ) as String?
        val ivDataBase64 = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(
                MethodNameDecoder.decodeChars("", 'u', '3', '\u0003'),
                String::class.java,
                String::class.java,
            ),
            prefs,
            keySecondary,
            null,
        ) as String?
        val keyDataBase64 = invokeUnwrapped(
            SharedPreferences::class.java.getMethod(
                MethodNameDecoder.decodeChars("", '|', '\u009e', '\u0000'),
                String::class.java,
                String::class.java,
            ),
            prefs,
            keyTertiary,
            null,
        ) as String?
        var data = tryDecrypt(dataBase64, codec, ivDataBase64, keyDataBase64)
        if (data != null) return data

        // The IV and data stay the same for every attempt; only the key string changes.
        for (encryptedKey in keyCandidates) {
            data = tryDecrypt(dataBase64, codec, ivDataBase64, encryptedKey)
            if (data != null) break
        }
        return data
    }

    /**
     * Turns an ApiException from decryption into null so loadBlob can move on to the next key.
     * Other exceptions still propagate.
     */
    private fun tryDecrypt(
        data: String?,
        codec: CryptoMessageCodec,
        iv: String?,
        encryptedKey: String?,
    ): ByteArray? {
        return try {
            codec.decryptPayload(
                EncryptedRecord(
                    dataB64 = data,
                    dataFormat = EncryptedRecord.Part.KEY,
                    ivB64 = iv,
                    ivFormat = EncryptedRecord.Part.KEY,
                    keyB64 = encryptedKey,
                ),
            )
        } catch (e: ApiException) {
            null
        }
    }

    /**
     * The keystore codec needs API level 23 or later and a specific preference entry. For example,
     * API 22, or API 30 without that entry, both get the legacy codec.
     */
    private fun selectCodec(prefs: SharedPreferences): CryptoMessageCodec {
        val useAndroidKeyStore = Build.VERSION.SDK_INT >= 23
        val hasMigratedPrefs =
            invokeUnwrapped(
                SharedPreferences::class.java.getMethod(
                    MethodNameDecoder.decodeChars("", '\u00b8', '\u0097', '\u0001'),
                    String::class.java,
                    String::class.java,
                ),
                prefs,
                StringDecoder.decodeChars("", '\u00bb', '7', '\u0000'),
                null,
            ) as String? != null
        return when {
            useAndroidKeyStore && hasMigratedPrefs -> keystoreCodec(prefs)
            else -> legacyCodec()
        }
    }

    /**
     * Builds the codec around the same preferences that load reads.
     */
    fun keystoreCodec(prefs: SharedPreferences): CryptoMessageCodec = KeystoreCipherStorage(prefs)

    /**
     * Builds the codec around a ContextHolder for this store's context rather than around the
     * preferences.
     */
    fun legacyCodec(): CryptoMessageCodec = LegacyKeyStorage(ContextHolder(context))

    companion object {
        // Size of the header chunk; the 134 header bytes are padded up to this length.
        private const val CHUNK_SIZE = 512
        // Fixed buffer size of 32767 bytes for each re-encoded record chunk.
        private const val MAX_RECORD_LENGTH = Short.MAX_VALUE.toInt()
        // Number of leading blob bytes copied into the header chunk.
        private const val HEADER_LENGTH: Short = 134

        private val prefsName = StringDecoder.decodeChars("", '<', 'z', '\u0001')
        private val keyPrimary = StringDecoder.decodeChars("", 's', ')', '\u0003')
        private val keySecondary = StringDecoder.decodeChars("", '\u00dc', '\u00e8', '\u0003')
        private val keyCount = StringDecoder.decode("", '\u00f6', '\u0005')
        private val keyTertiary = StringDecoder.decodeChars("", '\u00fe', 'b', '\u0001')
        // Fallback keys, tried in array order only when the stored key fails to decrypt the blob.
        private val keyCandidates = arrayOf(
            StringDecoder.decode("", '\u00d9', '\u0002'),
            StringDecoder.decode("", '\u0099', '\u0005'),
            StringDecoder.decode("", '\u00b7', '\u0002'),
        )
    }
}
