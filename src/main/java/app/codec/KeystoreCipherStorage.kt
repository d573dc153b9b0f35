/*
 * Encrypts and decrypts byte records with secret keys kept in the Android KeyStore and clears
 * those keys on request. Encrypt and decrypt resolve a key by alias through loadOrCreateKey, which
 * reuses a stored key or generates a new one, then stream the data through a fresh Cipher via
 * runCipher. Encryption returns the ciphertext together with the cipher's generated IV and the
 * alias, and decryption needs all three back. Every public operation wraps failures in
 * ApiException with an operation-specific error code. The copy buffer size is fixed at
 * construction from a device check.
 */
package app.codec

import android.annotation.TargetApi
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encrypts and decrypts records with AES keys held in the Android KeyStore.
 */
@TargetApi(Build.VERSION_CODES.M)
open class KeystoreCipherStorage(
    private val sharedPreferences: SharedPreferences
) : RecordCodec() {

    companion object {
        /**
         * Created on first access and shared by every instance; load(null) must run before the
         * KeyStore can be queried, and any failure here surfaces with the decryption-failed code
         * whichever operation first touches the store.
         */
        private val keyStore: KeyStore by lazy { createKeyStore() }

        private val keyAlias = StringDecoder.decodeString(
            "", '\u00eb', '\u0003'
        )

        private val keyTransform = StringDecoder.decodeString(
            "", '\u00e1', '\u0005'
        )

        private const val keySize = 128

        private fun createKeyStore(): KeyStore = try {
            KeyStore.getInstance(
                StringDecoder.decodeString("", '}', '\u0004')
            ).apply { load(null) }
        } catch (e: Exception) {
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED,
                e
            )
        }
    }

    private val logger: Logger = LoggerFactory.getLogger(KeystoreCipherStorage::class.java)!!

    /**
     * Must be declared before bufferSize, because property initializers run in order and
     * bufferSize reads this list during construction.
     */
    private val candidates = listOf(
        CipherCandidate(
            predicate = { isLegacyDevice() },
            priority = 2048
        )
    )

    /**
     * The first candidate whose predicate is true sets the size, otherwise 16384 is used; a
     * matching legacy device gets 2048.
     */
    private val bufferSize = candidates
        .firstOrNull { it.predicate() }
        ?.priority ?: 16384

    /**
     * Returns true only below API 24, and only when either Build.MANUFACTURER or Build.BRAND
     * equals the decoded name, ignoring case.
     */
    private fun isLegacyDevice(): Boolean {
        if (Build.VERSION.SDK_INT >= 24) return false

        val manufacturer = StringDecoder.decodeChars(
            "",
            '\u0012',
            'S',
            '\u0002'
        )
        val manufacturerMatch = listOf(
            Build.MANUFACTURER,
            Build.BRAND
        ).any { it.equals(manufacturer, ignoreCase = true) }

        return manufacturerMatch
    }

    override fun encrypt(plainText: ByteArray, keyAlias: String): EncryptedRecord {
        return try {
            // The normalized name is used both to find the key and as the record's alias, so
            // decrypt later looks up the same key.
            val normalizedAlias = KeyName.aliasOrDefault(keyAlias, KeyName.DEFAULT).name
            val key = loadOrCreateKey(normalizedAlias)
            encryptWithKey(plainText, key, normalizedAlias)
        } catch (e: Exception) {
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e
            )
        }
    }

    override fun decrypt(record: EncryptedRecord): ByteArray {
        return try {
            // The record's alias is used as stored; if no key exists under it, a fresh key is
            // generated, which cannot reproduce the original plaintext.
            val key = loadOrCreateKey(record.alias)
            decryptWithKey(record.cipherText, key, record.iv)
        } catch (e: Exception) {
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        }
    }

    override fun clearStoredKeys() {
        try {
            // Deletes the key for every KeyName value; absent aliases are skipped by removeKey.
            KeyName.values().forEach { keyName ->
                removeKey(keyName.name)
            }
            // Obtains an Editor by calling a no-argument SharedPreferences method whose name is
            // resolved at runtime, then removes one preference entry and commits it synchronously.
            val edit = SharedPreferences::class.java.getMethod(
                MethodNameResolver.resolve("", '\u001e', '\u0004')
            ).invoke(sharedPreferences) as SharedPreferences.Editor
            edit.remove(StringDecoder.decodeString("", '\u00b3', '\u0001')).commit()
        } catch (e: Exception) {
            throw ApiException(
                InternalErrorCode.INTERNAL_ERROR, e
            )
        }
    }

    override fun resolveKeyAlias(baseAlias: String?): String {
        try {
            val keyName = KeyName.aliasOrDefault(baseAlias, KeyName.DEFAULT)
            // Any existing key under the transformed alias is deleted first, so the caller always
            // gets a newly generated key under that name.
            val alias = keyName.transform().name
            removeKey(alias)
            loadOrCreateKey(alias)
            return alias
        } catch (e: Exception) {
            throw ApiException(
                InternalErrorCode.INTERNAL_ERROR, e
            )
        }
    }

    override fun usesFallbackStorage() = false

    /** Returns the stored key only if the alias is present; otherwise generates a new one. */
    @Throws(
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    open fun loadOrCreateKey(alias: String): Key {
        return with(keyStore) {
            val key = getKey(alias, null)
            // A null key or a missing alias both lead to generating and storing a new key under
            // this alias.
            if (key != null && containsAlias(alias)) key else generateSecretKey(alias)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class
    )
    open fun generateSecretKey(keyAlias: String): Key {
        return KeyGenerator.getInstance(
            StringDecoder.decodeChars(
                "", '\u00b2', '*', '\u0003'
            ),
            StringDecoder.decodeString(
                "",
                '\u0090',
                '\u0005'
            )
        ).run {
            // Keys are usable for both directions, need no user authentication, and allow the
            // caller-supplied IV that decryptWithKey passes in.
            init(
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                )
                    .setBlockModes(
                        StringDecoder.decodeString(
                            "", '\u00cd', '\u0005'
                        )
                    )
                    .setEncryptionPaddings(
                        StringDecoder.decodeString(
                            "", '\u0011', '\u0005'
                        )
                    )
                    .setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(false)
                    .setKeySize(keySize)
                    .build()
            )
            generateKey()
        }
    }

    /**
     * A KeyStoreException is reported as absence rather than thrown.
     */
    open fun hasAlias(alias: String): Boolean {
        return try {
            keyStore.containsAlias(alias)
        } catch (_: KeyStoreException) {
            false
        }
    }

    /**
     * A no-op when the alias is missing; deletion errors are swallowed.
     */
    open fun removeKey(alias: String) {
        try {
            if (hasAlias(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (_: KeyStoreException) {
        }
    }

    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher {
        return Cipher.getInstance(
            StringDecoder.decodeString("", '\u00a6', '\u0001')
        )
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun encryptWithKey(
        plainText: ByteArray,
        key: Key,
        alias: String
    ): EncryptedRecord {
        try {
            // The IV is read after init, when the cipher has generated one for this encryption; it
            // is stored in the record so decryption can reproduce it.
            return createCipher().run {
                init(Cipher.ENCRYPT_MODE, key)
                EncryptedRecord(
                    runCipher(this, plainText),
                    iv,
                    alias
                )
            }
        } catch (e: InvalidKeyException) {
            // The message adds the alias, key algorithm, format and encoded length to help
            // diagnose key problems; keystore keys can report a null encoding, in which case a
            // placeholder text replaces the length.
            throw RuntimeException(
                StringDecoder.decodeChars(
                    "", 'N', '\u00b9', '\u0003'
                ) + alias +
                        StringDecoder.decodeString(
                            "", 'W', '\u0004'
                        ) + key.algorithm +
                        StringDecoder.decodeString(
                            "", '\u00ae', '\u0004'
                        ) + key.format +
                        StringDecoder.decodeChars(
                            "", '\u0011', '\u008d', '\u0001'
                        ) + (key.encoded?.size?.toString() ?: StringDecoder.decodeChars(
                            "", '\u00ee', '\u00d1', '\u0003'
                        )),
                e
            )
        } catch (e: GeneralSecurityException) {
            // This catch must follow the InvalidKeyException one, since that exception is a
            // GeneralSecurityException subclass.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun decryptWithKey(
        encrypted: ByteArray,
        key: Key,
        iv: ByteArray
    ): ByteArray {
        try {
            return createCipher().run {
                // Decryption must use the IV saved with the record; a different IV yields
                // different output or a failure.
                init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                runCipher(this, encrypted)
            }
        } catch (e: GeneralSecurityException) {
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        } catch (e: IOException) {
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        }
    }

    /**
     * Streams data through the cipher in bufferSize chunks; closing the CipherOutputStream at the
     * end of use finalizes the cipher and writes the last block, so the output is read only after
     * that block.
     */
    private fun runCipher(cipher: Cipher, data: ByteArray): ByteArray {
        val inStream = ByteArrayInputStream(data)
        val outStream = ByteArrayOutputStream()

        CipherOutputStream(outStream, cipher).use { output ->
            inStream.copyTo(output, bufferSize)
            inStream.close()
        }

        return outStream.toByteArray()
    }

    /**
     * Pairs a device test with the buffer size it selects; priority is taken as that size.
     */
    data class CipherCandidate(
        val predicate: () -> Boolean,
        val priority: Int
    )
}
