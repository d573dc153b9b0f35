/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package app.codec;

public class CodecException extends RuntimeException {
    public CodecException(String message) {
        super(message);
    }
}
