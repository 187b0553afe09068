/*
 * Shifts each UTF-16 unit's offset down by the key plus that unit's index, wrapping within the
 * CodeTable that forUnit picks for the unit, then builds a string from the results.
 */
package app.codec;

public class MinusCharDecoder extends StringDecoder {

  @Override
  public String decode(String in, char key) {
    int[] codePoints = new int[in.length()];
    SurrogateCursor cursor = new SurrogateCursor(in);
    int count = 0;
    while (cursor.hasNext()) {
      int codePoint = cursor.nextCodeUnit();
      CodeTable codec = CodeTable.forUnit(codePoint);
      int lowOrderByte = codec.offsetOf(codePoint);
      int keyOffset = key + count;
      codePoints[count++] = codec.fromOffset(lowOrderByte - keyOffset);
    }
    return new String(codePoints, 0, count);
  }
}
