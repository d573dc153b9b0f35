package app.codec;

/**
 * Interface for reading data through an internal buffer.
 */
public interface SecureReader {

    /**
     * Reads a single byte.
     * @return the byte value read
     */
    byte readByte();

    /**
     * Processes bytes from the input buffer.
     * @param input the input source array
     * @param offset the offset in the input array to start reading from
     * @param length the number of bytes to read from input
     * @return the result of processing
     */
    boolean processBytes(byte[] input, short offset, byte length) throws ArrayIndexOutOfBoundsException, NullPointerException;

    /**
     * Checks if the reader is ready.
     * @return true if ready, false otherwise
     */
    boolean isReady();

    /**
     * Resets the internal state.
     */
    void reset();
}
