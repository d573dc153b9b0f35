/*
 * Maps codepoints 1 through 127 to compact indices 0 through 126 and back, wrapping any
 * out-of-range compact value into that band.
 */
package app.codec;

public final class Base127Codec extends CodepointCodecBase {
    private static final int MIN_CODEPOINT = 1;
    private static final int MAX_CODEPOINT_EXCLUSIVE = 128;
    private static final int RANGE_SIZE = MAX_CODEPOINT_EXCLUSIVE - MIN_CODEPOINT;

    @Override
    public int getRangeSize() {
        return RANGE_SIZE;
    }

    @Override
    public int compactCodepoint(int codepoint) {
        return codepoint - MIN_CODEPOINT;
    }

    @Override
    public int expandCodepoint(int compact) {
        // Wraps modulo 127 so any int expands into 1..127: compact -1 gives remainder -1, shifted
        // to 126, then 127; compact 127 gives 1.
        int value = compact % getRangeSize();
        value = value < 0 ? value + getRangeSize() : value;
        value += MIN_CODEPOINT;
        assert value > 0 : "An expanded codepoint is always expected to be > 0";
        return value;
    }

    @Override
    public boolean isValidCodepoint(int codepoint) {
        if (codepoint < MIN_CODEPOINT) {
            return false;
        }
        if (codepoint >= MAX_CODEPOINT_EXCLUSIVE) {
            return false;
        }
        return true;
    }
}
