/*
 * An error of kind SESSION that carries no extra data.
 */
package app.codec;

public final class DefaultSessionSettings extends BaseError {
    public DefaultSessionSettings() {
        super(Payload.Kind.SESSION);
    }
}
