package app.codec;

public final class Bit11Codec extends CodeTable {

  private static final int CODE_SPACE = 1921;
  private static final int ELEVEN_BIT_LIMIT = 2048;
  private static final int OFFSET = 127;

  @Override
  public int maxLength() {
    return CODE_SPACE;
  }

  @Override
  public int fromOffset(int offset) {
    // Java % keeps the sign of the dividend, so the result lies in -1920..1920.
    int expanded = offset % CODE_SPACE; // Expand into the allocated 11-bit range, excluding ASCII.
    // Zero is kept as zero rather than shifted up to 127.
    if (expanded == 0) {
      return 0;
    }
    if (expanded < 0) { // Handle negative values. Ex: -1 maps to the highest code-point (2047).
      expanded += CODE_SPACE;
    }
    // Results cover 128..2047, e.g. offset 1 gives 128 and offset 1921 gives 0.
    expanded = expanded + OFFSET; // Offset by ASCII range (0-127).

    // Assert that this is >= 127.
    assert expanded >= OFFSET : "An expanded 11-bit code point should be greater than " + OFFSET;
    return expanded;
  }

  @Override
  public boolean inRange(int codePoint) {
    // Accepts 0 or 128..2047, matching what fromOffset can return.
    return codePoint >= 0
        && (codePoint <= 0 || codePoint >= 128)
        && codePoint < ELEVEN_BIT_LIMIT;
  }

  @Override
  public int offsetOf(int codePoint) {
    // Zero maps to zero, the inverse of the special case in fromOffset; 128 gives 1.
    if (codePoint == 0) {
      return 0;
    }
    int reduced = codePoint - OFFSET; // Remove the ASCII range.
    assert reduced > 0 : "A compacted codepoint is always expected to be > 0";
    return reduced;
  }
}
