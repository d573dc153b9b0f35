/*
 * Declares the device's stored settings and credentials: identity, radio enablement, versions, key
 * material, sync time, token and registration state, per-identifier counters, endpoint, region and
 * debug flag.
 */
package app.codec;

public interface SettingsStore {

    String getDeviceId();

    String getDeviceName();

    boolean isBleEnabled();

    boolean isNfcEnabled();

    String getAppVersion();

    String getSdkVersion();

    String getKeyAlias();

    String getSecret();

    void setLastSync(long timestamp);

    long getLastSync();

    String getToken();

    void clearToken();

    boolean isRegistered();

    boolean isProvisioned();

    boolean isActive();

    void setDeviceId(String deviceId);

    /**
     * Both exceptions are checked, so every caller of this and getPublicKey must handle
     * IllegalAccessException and NoSuchMethodException.
     */
    String getCertificate() throws IllegalAccessException, NoSuchMethodException;

    /**
     * getCounter and putCounter read and write one long value per identifier string.
     */
    long getCounter(String identifier);

    void putCounter(String identifier, long newValue);

    String getPublicKey() throws IllegalAccessException, NoSuchMethodException;

    void setAlias(String alias);

    String getEndpoint();

    String getRegion();

    boolean isDebug();

    void setDebug(boolean debug);

    long getRetryCount();
}
