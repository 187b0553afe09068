/*
 * Shifts each UTF-16 unit's offset down by three times the key plus the unit's index, wrapping
 * within the CodeTable that forUnit picks for that unit.
 */
package app.codec;

public class TripleKeyDecoder extends StringDecoder {

  @Override
  public String decode(String in, char key) {
    int[] codePoints = new int[in.length()];
    SurrogateCursor cursor = new SurrogateCursor(in);
    int count = 0;
    while (cursor.hasNext()) {
      int codePoint = cursor.nextCodeUnit();
      CodeTable codec = CodeTable.forUnit(codePoint);
      int lowOrderByte = codec.offsetOf(codePoint);
      // With key 4 at index 1, the offset drops by 13.
      int keyOffset = key + key + key + count;
      codePoints[count++] = codec.fromOffset(lowOrderByte - keyOffset);
    }
    return new String(codePoints, 0, count);
  }
}
