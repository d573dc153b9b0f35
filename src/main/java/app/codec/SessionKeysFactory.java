package app.codec;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

/**
 * Utility class for creating a {@link SecureChannel} with session keys.
 */
public final class SessionKeysFactory {

    private SessionKeysFactory() {
        // not to be instantiated
    }

    /**
     * Create session keys from the specified nonces.
     *
     * @param encryptionAlgorithm the algorithm used to derive session keys
     * @param digestAlgorithm the hash algorithm used to derive session keys
     * @param nonces the session nonces
     * @return a SessionKeys object containing encryption keys
     */
    public static SecureChannel createSessionKeys(EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm digestAlgorithm, SessionNonces nonces) {

        return SessionKeys.create(encryptionAlgorithm, digestAlgorithm, nonces);
    }

    public static SecureChannel fromEstablishment(SessionEstablishmentResult result) {
        return new SessionKeys(result.encryptionAlgorithm(),
                result.derivationResult().encryptionKey(),
                result.derivationResult().macKey(),
                result.derivationResult().kekEncryptionKey(),
                result.derivationResult().kekMacKey(),
                result.sendSequenceCounter());
    }

}
