/*
 * Read-only accessors for a command's header bytes, offset, payload and checksum.
 */
package app.codec;

public interface CommandParams {

    int getOffset();

    byte getTag();

    byte getLength();

    byte getFlags();

    byte getMode();

    byte[] getPayload();

    short getChecksum();
}
