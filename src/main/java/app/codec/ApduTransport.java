package app.codec;

/**
 * Interface for writing commands and reading responses.
 */
public interface ApduTransport extends ApduBase, ShortIo2 {

    /**
     * Writes data to the transport.
     * 
     * @param data the data to write
     * @param offset the offset in the data array
     * @param length the number of bytes
     * @throws ChannelException if a transport error occurs
     */
    void writeApdu(byte[] data, short offset, short length) throws ChannelException;

    /**
     * Reads a response from the transport.
     * 
     * @param buffer the buffer to read data into
     * @param offset the offset in the buffer
     * @return the result of the read
     * @throws ChannelException if a transport error occurs
     */
    short readResponse(byte[] buffer, short offset) throws ChannelException;
}
