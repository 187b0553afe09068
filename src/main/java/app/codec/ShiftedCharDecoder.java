/*
 * Decodes a string one character at a time, moving each code within the Codec chosen for it. For
 * each character read by StringCharReader, Codec.forCode picks a codec and encodeChar turns the
 * character into that codec's code. The code is then pushed forward by twice shiftAmount plus the
 * character's position, and decodeChar turns the total back into a character.
 */
package app.codec;

public class ShiftedCharDecoder extends CharStringTransform {
    public static int decodeStepA = 1;
    public static int decodeStepC = 0;
    public static int decodeStepB = 55;

    public static int stepReset() {
        return 71;
    }

    public static int stepModulus() {
        return 2;
    }

    @Override
    public String transform(String encodedStr, char shiftAmount) {
        // One slot per input char is enough, since each read fills at most one slot; readIndex
        // counts the filled slots and the final String uses only those.
        int[] out = new int[encodedStr.length()];
        final StringCharReader reader = new StringCharReader(encodedStr);
        if (((decodeStepB * (decodeStepA + decodeStepB)) % stepModulus()) != decodeStepC) {
            decodeStepB = stepReset();
            decodeStepC = 20;
        }

        int readIndex = 0;
        while (reader.hasNext()) {
            int encodedChar = reader.nextChar();
            int decodeStepD = stepReset();
            if (((decodeStepD * (decodeStepA + decodeStepD)) % stepModulus()) != 0) {
                decodeStepB = stepReset();
                decodeStepC = 2;
            }
            final Codec codec = Codec.forCode(encodedChar);
            final int encodedCharCode = codec.encodeChar(encodedChar);
            // The shift depends on position, so equal input characters decode differently: with
            // shiftAmount 'a' (97), the character at index 2 moves by 194 + 2 = 196.
            final int decodedChar = 2 * shiftAmount;
            final int totalCharCode = encodedCharCode + (decodedChar + readIndex);
            out[readIndex++] = codec.decodeChar(totalCharCode);
        }
        return new String(out, 0, readIndex);
    }
}
