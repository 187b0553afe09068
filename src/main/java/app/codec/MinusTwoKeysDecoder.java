/*
 * Shifts each UTF-16 unit's offset down by key1 plus the unit's index and then by key2, wrapping
 * within the CodeTable that forUnit picks for that unit.
 */
package app.codec;

public class MinusTwoKeysDecoder extends TwoCharTransform {

  @Override
  public String transform(String in, char key1, char key2) {
    int[] codePoints = new int[in.length()];
    SurrogateCursor cursor = new SurrogateCursor(in);
    int count = 0;
    while (cursor.hasNext()) {
      int codePoint = cursor.nextCodeUnit();
      CodeTable codec = CodeTable.forUnit(codePoint);
      int keyOffset = codec.offsetOf(codePoint) - (key1 + count) - key2;
      codePoints[count++] = codec.fromOffset(keyOffset);
    }
    return new String(codePoints, 0, count);
  }
}
