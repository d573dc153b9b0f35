package app.codec;

/**
 * Error of kind {@link Payload.Kind#UNKNOWN}.
 */
public final class UnknownError extends BaseError {
    public UnknownError() {
        super(Payload.Kind.UNKNOWN);
    }
}
