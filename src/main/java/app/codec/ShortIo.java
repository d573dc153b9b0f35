/*
 * Declares reads and writes of short values in byte arrays, with separate little-endian and
 * big-endian reads.
 */
package app.codec;

public interface ShortIo extends ShortIoBase {
    void writeBytes(byte[] array, short offset, short value) throws ChannelException;
    void writeBytesChecked(byte[] array, short offset, short value) throws ChannelException;
    short readShortLittleEndian(byte[] array, short offset) throws ChannelException;
    short readShortBigEndian(byte[] array, short offset) throws ChannelException;
}
