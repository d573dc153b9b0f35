/*
 * Maps any int onto the code points 1 to 127 and checks that range. isInRange accepts exactly the
 * values that expand can return.
 */
package app.codec;

/**
 * Maps numbers onto the code points 1 to 127.
 */
public final class CodePointMapper extends CodePointCodecBase {

  private static final int ASCII_SIZE = 128;
  private static final int ASCII_MAX = ASCII_SIZE - 1;
  private static final int ONE = 1;

  @Override
  public int maxValue() {
    return ASCII_MAX;
  }

  @Override
  public int decrement(final int value) {
    return value - ONE;
  }

  @Override
  public int expand(final int value) {
    /*
     * Folds the value into 0..126 and shifts it up by one.
     */
    final int remainder = value % ASCII_MAX;
    // Java's % keeps the sign of the dividend, so negative remainders are lifted into 0..126. For
    // example, -1 gives -1, then 126, then 127 after the shift, while 130 gives 3, then 4.
    final int expanded = remainder >= 0 ? remainder : remainder + ASCII_MAX;
    final int result = expanded + ONE;
    assert result > 0 : "An expanded codepoint is always expected to be > 0";
    return result;
  }

  @Override
  public boolean isInRange(final int value) {
    if (value < ONE || value >= ASCII_SIZE) {
      return false;
    } else {
      return true;
    }
  }

}
