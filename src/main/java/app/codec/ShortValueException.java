/*
 * Unchecked exception carrying a short value held in a two-byte buffer.
 */
package app.codec;

public class ShortValueException extends RuntimeException {
    private byte[] valueBuffer = TransientMemory.makeByteArray((short) 2, (byte) 1);

    public ShortValueException(short value) {
        ByteUtil.writeShort(valueBuffer, (short) 0, value);
    }

    public short getValue() {
        return ByteUtil.readShort(valueBuffer, (short) 0);
    }

    public void setValue(short value) {
        // Writes the high byte then the low byte: 0x1234 stores 0x12 at index 0 and 0x34 at index
        // 1.
        ByteUtil.fillBytes(valueBuffer, (short) 0, (short) 1, (byte) (value >>> 8));
        ByteUtil.fillBytes(valueBuffer, (short) 1, (short) 1, (byte) value);
    }

    public static void throwWithValue(short value) throws ShortValueException {
        throw new ShortValueException(value);
    }
}
