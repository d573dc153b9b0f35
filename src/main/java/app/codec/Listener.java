package app.codec;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for connection events.
 */
public interface Listener {

    /**
     * Invoked on reset.
     */
    void onReset();

    /**
     * Invoked when a message is received.
     *
     * @param payload the message text
     * @param signal  a numeric value associated with the message
     */
    void onMessage(@NotNull String payload, int signal);

    /**
     * Invoked when the state changes.
     *
     * @param state the new state
     */
    void onStateChange(@NotNull Payload.Kind state);

    /**
     * Invoked when a payload is received.
     *
     * @param payload the payload
     */
    void onPayload(@NotNull Payload payload);

    /**
     * Invoked when an error occurs.
     *
     * @param errorMessage a description of the error
     */
    void onError(@NotNull String errorMessage);
}
