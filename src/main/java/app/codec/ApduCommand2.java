/*
 * Holds a copy of a command array: bytes 0 to 3 are header fields, byte 4 is a count read as 0 to
 * 255, the payload follows, and there may be one trailer byte.
 */
package app.codec;

import java.util.Arrays;

public class ApduCommand2 implements CommandParams {
    private byte[] buffer;
    private byte trailer = 0;

    public ApduCommand2(byte[] buf) {
        // The last byte becomes the trailer when the array is exactly five bytes long, or longer
        // than the count plus five; for example, eight bytes with a count of 2.
        if (buf.length == 5) {
            buffer = Arrays.copyOf(buf, buf.length - 1);
            trailer = buf[buf.length - 1];
        } else if (buf.length > 4 && buf.length > (buf[4] & 0xFF) + 5) {
            buffer = Arrays.copyOf(buf, buf.length - 1);
            trailer = buf[buf.length - 1];
        } else {
            buffer = Arrays.copyOf(buf, buf.length);
        }
    }

    @Override
    public int getOffset() {
        if (buffer.length <= 4) {
            return 0;
        }
        return buffer[4] & 0xFF;
    }

    @Override
    public byte getTag() {
        return buffer[0];
    }

    @Override
    public byte getLength() {
        return buffer[1];
    }

    @Override
    public byte getFlags() {
        return buffer[2];
    }

    @Override
    public byte getMode() {
        return buffer[3];
    }

    @Override
    public byte[] getPayload() {
        return Arrays.copyOfRange(buffer, 5, buffer.length);
    }

    @Override
    public short getChecksum() {
        return (short) trailer;
    }
}
