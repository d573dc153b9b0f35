/*
 * Encrypts and decrypts payloads with key material fetched from a ContextAccess on every call,
 * zeroing that copy after the cipher step. Each ciphertext travels in an EncryptedRecord together
 * with the IV used to make it. It reports itself unavailable, returns no session token and does
 * nothing on close.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyKeyStorage extends RecordCodec implements SecureStorage {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyKeyStorage.class);
    private final ContextAccess storage;


    public LegacyKeyStorage(ContextAccess storage) {
        this.storage = storage;
    }

    @Override
    public EncryptedRecord encryptPayload(byte[] plainData, String keyId) throws ApiException {
        byte[] keyMaterial = storage.fetchKey();
                // If the fetched key equals the shared ContextAccess.keyBytes, encryption stops
                // with a SecurityException before any IV or ciphertext is made; decryptPayload has
                // no such check.
                if (Arrays.equals(ContextAccess.keyBytes, keyMaterial)) {
            throw new SecurityException(StringDecoder.decodeChars(
                    "", '\u00e2', '\u00f4', '\0'));
        }

        // A new 16-byte IV per record means the same plaintext encrypts differently each time;
        // decryptPayload reads it back from the record.
        byte[] iv = CryptoUtil.randomBytes(16);
        byte[] encrypted = CryptoUtil.encryptWithKey(plainData, keyMaterial, iv);
        Arrays.fill(keyMaterial, (byte) 0);

        return new EncryptedRecord(encrypted, iv, null);
    }

    @Override
    public byte[] decryptPayload(EncryptedRecord record) throws ApiException {
        byte[] keyMaterial = storage.fetchKey();
                byte[] encrypted = record.getPayload();
        byte[] iv = record.getIv();

        byte[] decrypted = CryptoUtil.decryptWithKey(encrypted, keyMaterial, iv);
        Arrays.fill(keyMaterial, (byte) 0);

        return decrypted;
    }

    @Override
    public boolean isAvailable() {

        return false;
    }

    @Override
    public String getSessionToken(String keyId) {

        return null;
    }

    @Override
    public void close() {

    }
}
