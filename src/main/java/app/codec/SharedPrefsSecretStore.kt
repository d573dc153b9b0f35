/*
 * Re-encrypts a stored secret in private SharedPreferences, reaching the preference methods
 * through reflection by decoded names. The init block opens the preferences, and initializeStore
 * then uses them. initializeStore checks two marker keys, decrypts the stored value and salt with
 * a LegacyKeyStorage codec, pads the plaintext to 0x7FFF bytes, re-encrypts it and commits the new
 * ciphertext and salt. Its LoadResult reports NOT_STORED, SUCCESS or WRITE_FAILED.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import java.lang.reflect.InvocationTargetException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class SharedPrefsSecretStore(context: Context) : CredentialLoader {
    private val logger: Logger = LoggerFactory.getLogger(SharedPrefsSecretStore::class.java)
    private val prefs: SharedPreferences
    private val context: Context = context

    init {
        // Preference accessors are looked up by name at runtime.
        val openPrefs = Context::class.java.getMethod(
            MemberNameDecoder.decodeChars("", '\u00cf', '\u0089', '\u0002'), String::class.java, Int::class.java
        )
        prefs = (try {
            openPrefs.invoke(context, StringDecoder.decodeChars("", '\r', 'i', '\u0001'), Context.MODE_PRIVATE)
        } catch (e: InvocationTargetException) {
            // The reflective call wraps any exception the target throws, so the original cause is
            // rethrown to keep the real failure type visible to callers.
            throw e.cause!!
        }) as SharedPreferences
    }

    public companion object {
        @JvmField
        public val STORE_NAME: String = StringDecoder.decodeChars("", '\u009a', ' ', '\u0001')
        @JvmField
        public val PREFS_FILE_NAME: String = StringDecoder.decodeChars("", '\u00ed', '\u0015', '\u0003')
        @JvmField
        public val KEY_SLOT_NAME: String = StringDecoder.decodeChars("", '\u00d2', '\u00a3', '\u0003')

        public val TIMEOUT_SECONDS: Int = 0x7FFF
    }

    override fun initializeStore(): CredentialLoader.LoadResult {
        val readFirst = SharedPreferences::class.java.getMethod(
            MemberNameDecoder.decodeChars("", '\u0087', '\u001c', '\u0003'), String::class.java, String::class.java
        )
        val firstValue = (try {
            readFirst.invoke(prefs, StringDecoder.decodeString("", '.', '\u0002'), null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        if (firstValue == null) {
            return CredentialLoader.LoadResult.NOT_STORED
        }

        val readSecond = SharedPreferences::class.java.getMethod(
            MemberNameDecoder.decodeString("", '\u00e3', '\u0001'), String::class.java, String::class.java
        )
        val secondValue = (try {
            readSecond.invoke(prefs, StringDecoder.decodeChars("", '\u0092', '"', '\u0002'), null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        if (secondValue != null) {
            return CredentialLoader.LoadResult.NOT_STORED
        }

        // A new codec is built on each call, wrapping the context this store was constructed with.
        val codec = createRecordCodec()
        val readEncrypted = SharedPreferences::class.java.getMethod(
            MemberNameDecoder.decodeString("", 's', '\u0002'), String::class.java, String::class.java
        )
        val encrypted = (try {
            readEncrypted.invoke(prefs, StringDecoder.decodeChars("", 'Z', 'i', '\u0002'), null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        val readSalt = SharedPreferences::class.java.getMethod(
            MemberNameDecoder.decodeChars("", '\b', '\r', '\u0002'), String::class.java, String::class.java
        )
        val salt = (try {
            readSalt.invoke(prefs, StringDecoder.decodeString("", '\u00b8', '\u0001'), null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as String?
        val plain = codec.decryptPayload(
            KeyRecord(encrypted, KeyRecord.Encoding.STANDARD, salt, KeyRecord.Encoding.STANDARD, null)
        )
        // Rejecting 0x7FFF or more bytes means the copyOf below only ever adds zeros and never
        // truncates.
        if (plain.size >= 0x7FFF) {
            return CredentialLoader.LoadResult.NOT_STORED
        }
        // For example, a 100-byte plaintext becomes 32767 bytes, and the last 32667 of them are
        // zero.
        val padded    = plain.copyOf(0x7FFF)
        val newRecord = codec.encryptPayload(padded, null)
        val openEditor = SharedPreferences::class.java.getMethod(
            MemberNameDecoder.decodeString("", '\u00b9', '\u0000')
        )
        val editor = (try {
            openEditor.invoke(prefs)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as SharedPreferences.Editor
        // The new record's ciphertext and salt are written under their own decoded keys.
        editor.putString(StringDecoder.decodeString("", '\b', '\u0004'), newRecord.encrypted)
        editor.putString(StringDecoder.decodeString("", '\u0012', '\u0003'), newRecord.salt)
        // commit() writes synchronously, and its boolean result alone chooses between SUCCESS and
        // WRITE_FAILED.
        return if (editor.commit()) {
            CredentialLoader.LoadResult.SUCCESS
        } else {
            CredentialLoader.LoadResult.WRITE_FAILED
        }
    }

    /**
     * The method is public, so a caller can build the same codec that initializeStore uses.
     */
    public fun createRecordCodec(): CryptoMessageCodec {
        return LegacyKeyStorage(ContextKeyProvider(context))
    }
}
