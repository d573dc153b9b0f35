/*
 * Declares single-byte write and read operations on byte arrays, both able to raise
 * ChannelException.
 */
package app.codec;

public interface ByteArrayAccessor extends ByteArrayReader {
    void writeByte(byte[] array, short value)
            throws ChannelException, NullPointerException, ArrayIndexOutOfBoundsException;
    byte readByte(byte[] array, short offset) throws ChannelException;
}
