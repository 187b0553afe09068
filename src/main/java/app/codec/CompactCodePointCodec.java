/*
 * Converts characters to and from compact codes. encodeChar subtracts 127 from a code point, and
 * decodeChar takes a code modulo 1921 and adds 127 back. Zero maps to zero in both directions.
 * isValidCode accepts 0 and codes from 128 to 2047, and codeLength reports the 1921-wide range.
 * The static counters scratch and flag are shared by every instance and rewritten by several
 * methods, but no returned value reads them.
 */
package app.codec;

/**
 * Codec that stores a character as its offset above the ASCII limit and expands such codes back.
 */
public final class CompactCodePointCodec extends Codec {

	/**
	 * Exclusive upper bound for valid codes: 2048.
	 */
	private static final int TWO_BYTE_LIMIT = 0x800;
	
	private static final int ASCII_LIMIT = 0x7F;

	/**
	 * Equals 2048 minus 127, so offsets 1 to 1920 cover code points 128 to 2047.
	 */
	private static final int COMPACT_RANGE = 1921;


    /**
     * Shared mutable counters: every instance and the static block write them, and no result
     * depends on them.
     */
    public static int divisorA = 2;
    public static int stepSize = 1;
	public static int scratch;
	public static int flag;
	static {
		scratch = 73;
		int seed = scratch;
		// Opaque arithmetic on the shared counters; it does not affect any result.
		if ((stepSize + seed) * seed % getDivisor() != flag) {
			scratch = 98;
			flag = getSeed();
			int next = scratch;
			if (next * (stepSize + next) % divisorA != 0) {
				scratch = getSeed();
				flag = getSeed();
			}
		}
	}

	public static int getUnit(){
		return 1;
	}
	public static int getSeed(){
		return 73;
	}
	public static int getDivisor(){
		return 2;
	}


    @Override
    public int codeLength() {
	// Only the counters change here; the return value is always COMPACT_RANGE.
	int num1 = (scratch + stepSize)*scratch % divisorA;
	int flagValue = flag;
	if((scratch + stepSize)*scratch % divisorA != flagValue)
	{
		scratch = 84;
        flag = getSeed();
	}

    if(num1 != flagValue)
	{
		scratch = 56;
        flag = getSeed();
	}
        return COMPACT_RANGE;
    }


    @Override
    public int encodeChar(final int pChar) {
        // Zero passes through unchanged, matching decodeChar, which turns a zero remainder back
        // into 0.
        if ( pChar == 0 ) {
            return 0;
        }
        // For example, 233 gives 233 - 127 = 106.
        final int low = (int)pChar - ASCII_LIMIT;
        // This is checked only when assertions are enabled; inputs 1 to 127 would give a value of
        // 0 or less.
        assert low > 0 : "A compacted codepoint is always expected to be > 0";
        return low;
    }

    @Override
    public boolean isValidCode(final int pCode) {
        // Negative codes fall through to false.
        if (pCode >= 0) {
	int seed = getSeed();
	if(seed*(stepSize + seed) % getDivisor() != 0)
	{
		scratch = getSeed();
        flag = getSeed();
		int num2 = scratch*(stepSize + scratch) % divisorA;
		if(num2 != 0)
		{
			scratch = getSeed();
			flag = getSeed();
		}
	}
            // Code 0, or codes above 127, are then limited to below 2048; codes 1 to 127 fall
            // through to false.
            if (pCode <= 0 || pCode > ASCII_LIMIT) {
                return pCode < TWO_BYTE_LIMIT;
            }
        }
        return false;
    }


    @Override
    public int decodeChar(final int pCode) {
            // Java's % keeps the sign of the dividend, so a negative code gives a negative
            // remainder.
            final int low = pCode % COMPACT_RANGE;
            
            if ( low == 0 ) {
                return 0;
            }

            // A negative remainder is lifted by 1921; for example, -1 gives -1 + 127 + 1921 =
            // 2047.
            final int retVal = low + ASCII_LIMIT +
                    ((low < 0) ? COMPACT_RANGE : 0);

	if ((scratch + getUnit())*scratch % divisorA != flag)
	{
		scratch = getSeed();
        flag = getSeed();
	}
            assert retVal >= ASCII_LIMIT
                    : "An expanded 11-bit code point should be greater than 127";
            return retVal;
    }
}
