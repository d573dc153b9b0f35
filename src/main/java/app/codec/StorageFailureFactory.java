/*
 * Turns a storage decryption failure into an outcome that is delivered to the caller's callback.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class StorageFailureFactory implements FailureFactory {
    private final MobileKeysCallback callback;
    private final SeosAccessClient storage;

    public StorageFailureFactory(MobileKeysCallback callback, SeosAccessClient storage) {
        this.callback = callback;
        this.storage = storage;
    }

    @Override
    public Outcome createFailure() {
        // Each call deletes the vault first, so the stored data is gone before the FailureResult
        // carries DATA_STORAGE_DECRYPTION_FAILED to the callback.
        this.storage.deleteVault();
        return new FailureResult(this.callback, new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED));
    }
}
