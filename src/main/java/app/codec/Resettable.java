package app.codec;

public interface Resettable {
    /**
     * Resets the component state.
     */
    void reset();
}
