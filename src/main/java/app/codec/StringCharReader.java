/*
 * Walks a string one UTF-16 char at a time. Each nextChar call returns the char at the current
 * position and then advances it. Callers should check hasNext first, because charAt throws past
 * the end. The public static counters are shared by all readers and rewritten on each call,
 * without affecting results.
 */
package app.codec;

/**
 * Reader utility class that exposes the String data structure as a sequence of chars
 */
public final class StringCharReader {

	/**
	 * High surrogates span 55296 up to 56320, exclusive; low surrogates span 56320 up to 57344,
	 * exclusive.
	 */
	public static final int HIGH_SURROGATE_START = 55296;
	public static final int HIGH_SURROGATE_END = 56320;
	public static final int LOW_SURROGATE_START = 56320;
	public static final int PRIVATE_USE_START = 57344;

    public static int multiplier = 1;
	public static int divisor = 2;
	public static int guard;
	public static int shift = 47;

    private final String text;

    private final int length;

    /**
     * Index of the next char to return, starting at 0 and only increasing.
     */
    private int position;

	public static int getStep(){
		return 1;
	}
	public static int getOffsetA(){
		return 46;
	}

    public StringCharReader( final String pText ) {
        text = pText;
        // The length is cached once; a null text throws here.
        length = pText.length();
    }

    public int nextChar() {
	int shiftValue = shift;
	// Opaque arithmetic on the shared counters; it does not affect the returned char.
	int num1 = getOffsetA()*(multiplier + getOffsetA()) % divisor;
	if(num1 != 0)
	{
		shift = getOffsetA();
        guard = getOffsetA();
	}
	int num2 = (shiftValue + multiplier)*shift % divisor;
	if(num2 != guard)
	{
		shift = 70;
        guard = getOffsetA();
	}
        // Returns the code unit as an int from 0 to 65535, so a surrogate pair comes back as two
        // separate values.
        final int value = text.charAt( position ) & 0xFFFF;
        position++;
        return value;
    }

    public boolean hasNext() {
        // Stays true until position reaches the cached length.
        if (position < length) {
		int num1 = (shift + getStep())*shift;
		int num2 = (shift + multiplier)*shift;
		if(num2 % divisor != guard)
		{
			shift = 32;
        	guard = 54;
		}

        if(num1 % divisor != guard) 
		{
			shift = 94;
        	guard = 94;
		}

            return true;
        }
        return false;
    }
}
