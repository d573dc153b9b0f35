package app.codec;

public class FixedBlockSource extends AesCbcCipher {
    // Always an all-zero 16-byte block.
    @Override
    public byte[] fetchKey() {
        byte[] result = new byte[16];
        return result;
    }

    @Override
    public void onReset() {
    }
}
