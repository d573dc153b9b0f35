/*
 * Steps through a string one UTF-16 code unit at a time; callers check hasNext first, since charAt
 * throws past the end.
 */
package app.codec;

public final class CodeUnitReader {
    public static final int HIGH_SURROGATE_START = 0xD800;
    /**
     * Exclusive end, hence equal to LOW_SURROGATE_START.
     */
    public static final int HIGH_SURROGATE_END = 0xDC00;
    public static final int LOW_SURROGATE_START = 0xDC00;
    public static final int SURROGATE_END = 0xE000;

    public final String source;
    public final int length;
    private int position;

    public CodeUnitReader(String source) {
        this.source = source;
        this.length = source.length();
    }

    public int nextCodeUnit() {
        int unit = source.charAt(position++) & 0xFFFF;
        return unit;
    }

    public boolean hasNext() {
        return position < length;
    }
}
