/*
 * Picks one of three shared code tables for a UTF-16 code unit by the high bits it sets; each
 * table turns a unit into an offset and back, so decoders can shift within it.
 */
package app.codec;

public abstract class CodeTable {

    public static final CodeTable ASCII_TABLE     = new Bit7Codec();
    public static final CodeTable BMP_TABLE = new Bit11Codec();
    public static final CodeTable SURROGATE_TABLE = new PrivateUsePlane();

    /**
     * Zero goes to BMP_TABLE, not ASCII_TABLE; 0x41 sets neither mask and gets ASCII_TABLE, while
     * 0x3B1 hits 0x780 and gets BMP_TABLE.
     */
    public static CodeTable forUnit(int unit) {
        if (unit == 0) {
            return BMP_TABLE;
        }
        if ((0xf800 & unit) != 0) {
            return SURROGATE_TABLE;
        }
        if ((unit & 0x780) != 0) {
            return BMP_TABLE;
        }
        return ASCII_TABLE;
    }

    public abstract int maxLength();
    public abstract int offsetOf(int c);
    public abstract int fromOffset(int i);
    public abstract boolean inRange(int c);

}
