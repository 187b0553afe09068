/*
 * Decodes a string by moving each UTF-16 unit read by SurrogateCursor within the CodeTable that
 * forUnit picks for it, by shiftAmount plus the unit's output position.
 */
package app.codec;

public class Utf16Decoder extends StringDecoder {
    @Override
    public String decode(String encodedStr, char shiftAmount) {
        final int[] output = new int[encodedStr.length()];
        final SurrogateCursor cursor = new SurrogateCursor(encodedStr);

        int writePos = 0;

        while (cursor.hasNext()) {
            final int encodedCode = cursor.nextCodeUnit();
            final CodeTable codeTable = CodeTable.forUnit(encodedCode);
            final int encodedOffset = codeTable.offsetOf(encodedCode);
            // Unlike ShiftedCharDecoder, the shift is not doubled: shift 5 at position 3 adds 8 to
            // the offset.
            final int decodedOffset = encodedOffset + (shiftAmount + writePos);
            output[writePos++] = codeTable.fromOffset(decodedOffset);
        }

        return new String(output, 0, writePos);
    }
}
