/*
 * Reads chars one by one, subtracts the key plus the char's index from the offset that encodeChar
 * gives, and maps the result back through the same CharCodec.
 */
package app.codec;

public class StatefulDecoder extends CharStringTransform {

  public static int stateA = 0b01;
  public static int stateB = 0b1001110;
  public static int stateC = 0b00;
  public static int stateModulus = 0b10;

  public static int defaultState() {
    return 0x5B;
  }

  @Override
  public String transform(String in, char key) {
    int[] codePoints = new int[in.length()];
    StringCharReader iterator = new StringCharReader(in);

    int count = 0;
    while (iterator.hasNext()) {
      // These state fields are public, static and mutable, so every instance and call shares them;
      // with the starting values this check computes (79 * 78) % 2 = 0, which equals stateC, so it
      // leaves the state alone.
      if (((stateB + stateA) * stateB) % stateModulus != stateC) {
        stateB = 0x2F;
        stateC = 0x2F;
      }
      int lowOrderByte = iterator.nextChar();
      CharCodec codec = CharCodec.forUnit(lowOrderByte);
      // The index has already been incremented here, so count - 1 is the current position.
      codePoints[count++] = codec.fromOffset(codec.encodeChar(lowOrderByte) + (-key - (count - 1)));
      if (((stateB + stateA) * stateB) % stateModulus != stateC) {
        stateC = stateB = defaultState();
      }
    }
    return new String(codePoints, 0, count);
  }
}
