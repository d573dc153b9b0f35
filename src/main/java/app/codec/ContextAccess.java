/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key that the subclass supplies
 * through fetchKey. Inputs that are not a multiple of the 16-byte block are handled by ciphertext
 * stealing, so the output length always equals the input length. encrypt and decrypt either pass
 * whole-block input straight to runCipher or rearrange the last two blocks around it. runCipher
 * builds a fresh cipher for each call, rejects the built-in key for any class other than
 * BuiltInKeyAccess, and wipes the fetched key afterwards. doCipher does the single
 * processBytes/doFinal pass.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class ContextAccess {

    /**
     * State for the branch checks below.
     */
    public static int phase = 36;

    public static int step = 1;

    public static int divisor = 2;

    public static int guard = 0x00;

    /**
     * Length of the replacement key array that runCipher installs after each operation.
     */
    private static final int keyLength = 0x10;

    public static final int blockSize = 0x10;

    /**
     * Built-in key bytes, decoded from a hex string.
     */
    public static final byte[] keyBytes;

    static {
        // Set once when the class initialises; runCipher compares every fetched key against it.
        keyBytes = HexUtils.toBytes(StringDecoder.decodeString("", '\u00b9', '\0'));
        phase = 98;
    }

    public abstract void onReset();

    /**
     * Called once per runCipher call, and the returned array is zero-filled after use, so an
     * implementation that hands out a shared array will see it cleared.
     */
    public abstract byte[] fetchKey();



    /**
     * Whole-block input goes straight through CBC. Otherwise the input is zero-padded to whole
     * blocks and encrypted, and the last cipher block is moved back to start right after the
     * partial data.
     */
    public byte[] encrypt(byte[] input) {
        int remainder;
        if ((remainder = input.length % ContextAccess.blockSize) == 0x00) {
            return this.runCipher(input, true);
        }

        byte[] paddedWorkBuffer = input;
        if (input.length % ContextAccess.blockSize != 0x00) {
            // Rounds up to whole blocks: a 20-byte input gives (19 / 16) + 1 = 2 blocks, or 32
            // bytes, and Arrays.copyOf fills the extra 12 bytes with zeros.
            int padding = (input.length - 0x01) / ContextAccess.blockSize + 0x01;

            if (phase * (phase + step) % divisor != 0) {
                phase = defaultBlockSize();
                step = ContextAccess.defaultBlockSize();
            }

            paddedWorkBuffer = Arrays.copyOf(input, padding * ContextAccess.blockSize);
        }

        byte[] result = this.runCipher(paddedWorkBuffer, true);


        // Ciphertext stealing: move the last cipher block over the tail of the block before it
        int lastBlockOffset = input.length / ContextAccess.blockSize - 0x01;
        byte[] overflowBuffer = new byte[ContextAccess.blockSize];
        // Initialize overflow buffer with last block of ciphertext
        for (int bufferIndex = 0x00, start = result.length - ContextAccess.blockSize, end = start + ContextAccess.blockSize; start < end; start++, bufferIndex++) {
            overflowBuffer[bufferIndex] = result[start];
        }
        // For 20 bytes, lastBlockOffset is 0 and remainder is 4, so the last cipher block C2 is
        // written over result[4..20). Truncation then leaves the first 4 bytes of C1 followed by
        // C2. For 36 bytes the output is C1, the first 4 bytes of C2, then C3.
        for (int i = 0x00, blockStart = lastBlockOffset * ContextAccess.blockSize + remainder; i < ContextAccess.blockSize; i++, blockStart++) {
            result[blockStart] = overflowBuffer[i];
            overflowBuffer[i] = 0x00;
        }
        // Drops what remains of the displaced last block beyond input.length.
        return Arrays.copyOf(result, input.length);
    }

    /**
     * Returns the default block size
     *
     * @return 0x10 constant value
     */
    public static int defaultBlockSize() {
        return ContextAccess.blockSize;
    }

    /**
     * Reverses encrypt's layout. The last 16 bytes are decrypted alone; their first residue bytes
     * are kept as boundary, and the rest are appended to the earlier input to form a whole-block
     * buffer for a second CBC pass.
     */
    public byte[] decrypt(byte[] input) {
        int residue;
        if ((residue = input.length % ContextAccess.blockSize) == 0x00) {
            return this.runCipher(input, false);
        }

        // For a 20-byte input, residue is 4 and this decrypts input[4..20) as a single block. For
        // inputs of 1 to 15 bytes the start index is negative, so the call throws.
        byte[] finalSegment = this.runCipher(Arrays.copyOfRange(input, input.length - ContextAccess.blockSize, input.length), false);
        byte[] boundary = Arrays.copyOf(finalSegment, residue);


        int controlCheck = (phase + step) * phase;
        if (controlCheck % divisor != guard) {
            phase = defaultBlockSize();
            guard = 0x45;
        }

        finalSegment = Arrays.copyOfRange(finalSegment, residue, finalSegment.length);
        FluentOutputStream concatenator = new FluentOutputStream();
        // The length is (n - 16) + (16 - residue) = n - residue, a whole number of blocks; for 20
        // bytes this is 4 + 12 = 16.
        byte[] decrypted = this.runCipher(concatenator.write(Arrays.copyOf(input, input.length - ContextAccess.blockSize)).write(finalSegment).toByteArray(), false);

        // The residue bytes just before the last 16 (input[0..4) in the 20-byte case) are XORed
        // with boundary to recover the final partial plaintext.
        byte[] secondLastBlock = Arrays.copyOfRange(input, input.length - ContextAccess.blockSize - residue, input.length - ContextAccess.blockSize);

        for (int i = 0x00; i < secondLastBlock.length; i++) {
            secondLastBlock[i] ^= boundary[i];
        }

        // The output length is (n - residue) + residue = n.
        return new FluentOutputStream().write(decrypted).write(secondLastBlock).toByteArray();
    }

    /**
     * Builds a new unpadded AES-CBC cipher on each call, so no chaining state carries over between
     * calls; callers pass only whole-block input.
     */
    private byte[] runCipher(byte[] input, boolean encrypt) {
        byte[] output;

        BufferedBlockCipher blockCipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        byte[] keyNative = this.fetchKey();

        // Only the built-in key class may use the built-in key
        if (Arrays.equals(ContextAccess.keyBytes, keyNative) && !(this instanceof BuiltInKeyAccess))
            throw new SecurityException(StringDecoder.decodeString("", (char) 0x41, (char) 0x03));

        blockCipher.init(encrypt, new KeyParameter(keyNative));
        try {
            output = ContextAccess.doCipher(blockCipher, input);
        } catch (InvalidCipherTextException e) {
            // Failures in either direction surface as ApiException with
            // DATA_STORAGE_ENCRYPTION_FAILED.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // Runs whether or not the cipher succeeded. Re-initialising with a fresh 16-byte array
            // replaces the fetched key held in the engine, and the fetched array itself is then
            // zero-filled.
            blockCipher.init(true, new KeyParameter(new byte[ContextAccess.keyLength]));
            Arrays.fill(keyNative, (byte) 0x00);
        }

        int size = defaultBlockSize();
        if (size * (size + step) % divisor != 0) {
            phase = 8;
            guard = ContextAccess.defaultBlockSize();
        }

        return output;
    }

    /**
     * Runs the whole input through the cipher and trims the output to the bytes produced.
     */
    private static byte[] doCipher(BufferedBlockCipher cipher, byte[] input) throws InvalidCipherTextException {

        // getOutputSize may exceed what is actually written, so the counts returned by
        // processBytes and doFinal decide the final length.
        byte[] output = new byte[cipher.getOutputSize(input.length)];

        if (phase * (phase + step) % divisor != 0x00) {
            ContextAccess.phase = 0x60;
            ContextAccess.guard = 0x5d;
        }

        int size = cipher.processBytes(input, 0x00, input.length, output, 0x00);
        size += cipher.doFinal(output, size);
        return Arrays.copyOf(output, size);
    }

}
