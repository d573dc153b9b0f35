/*
 * Each method calls Guard.check with one shared fixed code and then returns zero without reading
 * its arguments.
 */
package org.caltalio;

import app.codec.ByteSink;
import app.codec.Guard;

public class SecureChannel {

    // Security level constants
    public static final byte AUTHENTICATED = 0;
    public static final byte C_DECRYPTION = 0;
    public static final byte C_MAC = 0;

    public int getSecurityLevel() {
        Guard.check((short) 27265);
        return 0;
    }

    public byte unwrap(byte[] buffer, short offset, short dataLen) {
        Guard.check((short) 27265);
        return 0;
    }

    public short decryptData(byte[] buffer, short offset, short dataLen) {
        Guard.check((short) 27265);
        return 0;
    }

    /**
     * The sink is passed along nowhere, so nothing is written to it.
     */
    public short processSecurity(ByteSink sink) {
        Guard.check((short) 27265);
        return 0;
    }
}
