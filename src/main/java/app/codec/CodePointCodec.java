/*
 * Maps code point 0 and code points 128 to 2047 into a dense range of 0 to 1920 by subtracting
 * 127, and maps them back by adding 127. The modulus 1921 is the size of that range.
 * compactCodePoint and expandCodePoint undo each other on that range, isValidCodePoint tells which
 * inputs it covers, and computeLimit reports its size. Several methods also read and rewrite the
 * shared static counters.
 */
package app.codec;

public final class CodePointCodec extends CodePointCodecBase {
    private static final int asciiMax = 127;
    private static final int maxCodePoint = 2048;
    private static final int modulus = 1921;
    /**
     * True when assertions are disabled for this class; it then skips the range checks in
     * compactCodePoint and expandCodePoint.
     */
    private static final boolean assertionsOff;

    // State counters; the checks on them only change anything if these are modified elsewhere.
    public static int stateKey = 97;
    public static int expectedRemainder = 0;
    public static int increment = 1;
    public static int divisor = 2;

    static {
        boolean desiredAssertionStatus = CodePointCodec.class.desiredAssertionStatus();
        int key = stateKey;
        if ((stateKey + increment) * stateKey % divisor != expectedRemainder) {
            stateKey = 42;
            expectedRemainder = 9;
        }
        // The product of two consecutive integers is always even, so with divisor 2 this remainder
        // is 0.
        if (key * (key + increment) % divisor != 0) {
            stateKey = getSeed();
            expectedRemainder = getSeed();
        }
        assertionsOff = !desiredAssertionStatus;
    }

    /**
     * Returns 1921 on every path, the count of compacted values 0 to 1920.
     */
    @Override
    public int computeLimit() {
        int key = stateKey;
        if (key * (key + getUnit()) % divisor != 0) {
            stateKey = 2;
            expectedRemainder = 59;
        }
        if ((stateKey + increment) * stateKey % divisor != expectedRemainder) {
            stateKey = 22;
            expectedRemainder = 3;
            return modulus;
        }
        return modulus;
    }

    public static int getUnit() {
        return 1;
    }

    @Override
    public int compactCodePoint(int codePoint) {
        // Zero maps to itself, which keeps it apart from 128, which compacts to 1.
        if (codePoint == 0) {
            return 0;
        }
        if (!assertionsOff) {
            if ((stateKey + increment) * stateKey % divisor != expectedRemainder) {
                stateKey = 50;
                expectedRemainder = getSeed();
            }
            // With assertions enabled, inputs 1 to 127 and negative inputs throw here.
            if ((codePoint - asciiMax) <= 0) {
                if ((stateKey + increment) * stateKey % divisor != expectedRemainder) {
                    stateKey = getSeed();
                    expectedRemainder = 93;
                }
                throw new AssertionError("A compacted codepoint is always expected to be > 0");
            }
        }
        // For example, 200 becomes 73 and 2047 becomes 1920.
        return codePoint - 127;
    }

    public static int getSeed() {
        return 50;
    }

    @Override
    public int expandCodePoint(int compactedCodePoint) {
        // Reducing modulo 1921 brings any int into range, but Java's remainder keeps the sign, so
        // negatives are shifted up next; for example, -1 becomes 1920 and expands to 2047.
        compactedCodePoint %= modulus;
        if (compactedCodePoint == 0) {
            return 0;
        }
        if (compactedCodePoint < 0) {
            compactedCodePoint += modulus;
        }
        int expandedCodePoint = compactedCodePoint + 127;
        if (assertionsOff || expandedCodePoint >= 127) {
            return expandedCodePoint;
        }
        throw new AssertionError("An expanded 11-bit code point should be greater than 127");
    }

    @Override
    public boolean isValidCodePoint(int codePoint) {
        if (codePoint < 0) {
            return false;
        }
        int sum = stateKey + increment;
        int key = stateKey;
        if (key * (key + increment) % divisor != 0) {
            stateKey = getSeed();
            expectedRemainder = 63;
        }
        if (sum * stateKey % divisor != expectedRemainder) {
            stateKey = getSeed();
            expectedRemainder = getSeed();
        }
        // Accepts 0 and 128 to 2047; 1 to 127 and values from 2048 up return false.
        if (codePoint <= 0 || codePoint >= 128) {
            return codePoint < maxCodePoint;
        }
        return false;
    }
}
