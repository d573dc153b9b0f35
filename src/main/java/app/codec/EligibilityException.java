/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package app.codec;

public class EligibilityException extends Exception {
    public EligibilityException(String message) {
        super(message);
    }

    public EligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
