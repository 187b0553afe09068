/*
 * Walks a string one UTF-16 char at a time, so a surrogate pair comes back as two separate units.
 */
package app.codec;

public final class SurrogateCursor {

  public static final int HIGH_SURROGATE_START = '\uD800';
  public static final int LOW_SURROGATE_BOUND = '\uDBFF' + 1;
  public static final int LOW_SURROGATE_START = '\uDC00';
  public static final int PRIVATE_USE_START = '\uE000';

  private final String text;
  private final int length;
  private int position;

  public SurrogateCursor(String in) {
    text = in;
    length = text.length();
  }

  /**
   * Call hasNext first, because reading past the end makes charAt throw
   * StringIndexOutOfBoundsException.
   */
  public int nextCodeUnit() {
    char ch = text.charAt(position++);
    return (int) ch & 0xffff;
  }

  public boolean hasNext() {
    return position < length;
  }
}
