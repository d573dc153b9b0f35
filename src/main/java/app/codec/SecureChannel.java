package app.codec;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Contains algorithms and session keys for secure data exchange.
 */
public interface SecureChannel {

    /**
     * Prepares the tags for a command.
     *
     * @param commandParams the APDU command
     * @param payload the command payload
     * @param algorithmInfoTagContent the algorithm info tag content
     * @return the prepared tag list
     */
    TagList transmit(ApduCommand commandParams, byte[] payload, Byte algorithmInfoTagContent);

    /**
     * Processes response tags and status word.
     *
     * @param respTags the response tag list
     * @param sw the status word
     */
    void onResponse(TagList respTags, StatusWord sw);

    /**
     * Encrypt plain data.
     *
     * @param bytes the plain data to encrypt
     * @return the encrypted data
     */
    byte[] encrypt(byte[] bytes);

    /**
     * Decrypt encrypted data.
     *
     * @param bytes the data to decrypt
     * @return the decrypted data
     */
    byte[] decrypt(byte[] bytes);

    /**
     * Handles a KEK protected object.
     *
     * @param objective the KEK protected object
     */
    void sendKekProtected(KekProtected objective);

    /**
     * Resets session data.
     */
    void reset();

    /**
     * Get the session establishment result.
     *
     * @return the session establishment result
     */
    SessionEstablishmentResult getSessionResult();

    /**
     * Sets the keys to use.
     * @param keys SymmetricKeyPair
     */
    void setKeys(SymmetricKeyPair keys);

    /**
     * Calculate a MAC.
     * @param prefix data to prepend to the input
     * @param input data to perform mac calculation on
     * @return mac tag value
     */
    byte[] computeMac(byte[] prefix, byte[] input);

    /**
     * Wrap key data.
     * @param keyData to wrap
     * @return the wrapped key
     */
    byte[] wrap(byte[] keyData);

}
