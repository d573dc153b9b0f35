/*
 * Maps offsets in 2048..65535 to and from a zero-based index over 63488 slots, wrapping any int
 * into that band on encode. It also exposes static guard fields and getters returning constants.
 */
package app.codec;

public final class OffsetCodec extends CodePointCodecBase {
    private static final int lowOffset = 2048;
    private static final int upperBound = 65536;
    private static final int moduloBase = 63488;

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is shifted up by one modulus.
     */
    private static int positiveModulo(int value, int modulo) {
        int result = value % modulo;
        if (result < 0) {
            result += modulo;
        }
        return result;
    }

    @Override
    public int getMask() {
        return moduloBase;
    }

    @Override
    public int encodeOffset(int offset) {
        // Keeps the result in 0..63487 even for negative input: encodeOffset(-1) gives 63487, plus
        // 2048 is 65535.
        int adjusted = positiveModulo(offset, getMask());
        return lowOffset + adjusted;
    }

    @Override
    public int decodeOffset(int encoded) {
        return encoded - lowOffset;
    }

    @Override
    public boolean isValidOffset(int offset) {
        if (offset < lowOffset) {
            return false;
        }
        if (offset >= upperBound) {
            return false;
        }
        return true;
    }

    public static int guardState = 0;
    public static int guardSeed = 30;
    public static int guardStep = 1;
    public static int guardModulus = 2;
    public static int getGuardStep() {
        return 1;
    }

    public static int getGuardModulus() {
        return 2;
    }

    public static int getZeroGuard() {
        return 0;
    }

    public static int getGuardKey() {
        return 72;
    }
}
