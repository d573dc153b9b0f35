/*
 * Class that cannot be instantiated; its only method calls Guard.check, then returns null.
 */
package org.caltalio;

import app.codec.Guard;

public final class GPSystem {

    private GPSystem() {}

    public static SecureChannel getSecureChannel() {
        Guard.check((short) 27265);
        return null;
    }
}
