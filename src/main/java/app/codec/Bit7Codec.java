/*
 * Maps code points 1 to 127 onto offsets 0 to 126 and back, and fromOffset wraps any int modulo
 * 127, so a shifted offset always lands back in this range.
 */
package app.codec;

public final class Bit7Codec extends CodeTable {

  private static final int MIN_CODE_POINT = 1;
  private static final int CODE_SPACE_SIZE = 127;
  private static final int ASCII_LIMIT = 128;

  @Override
  public int maxLength() {
    return CODE_SPACE_SIZE;
  }

  @Override
  public int fromOffset(int offset) {
    int expanded = offset % CODE_SPACE_SIZE;
    // Java's % keeps the sign, so an offset of -1 becomes 126 here and then code point 127.
    if (expanded < 0) {
      expanded += CODE_SPACE_SIZE;
    }
    expanded = expanded + MIN_CODE_POINT; // Offset by the minimum allowed code point, `1`.

    // Assert that this is > 0.
    assert expanded > 0 : "An expanded codepoint is always expected to be > 0";
    return expanded;
  }

  @Override
  public boolean inRange(int codePoint) {
    return codePoint >= MIN_CODE_POINT && codePoint < ASCII_LIMIT;
  }

  @Override
  public int offsetOf(int codePoint) {
    return codePoint - MIN_CODE_POINT;
  }
}
