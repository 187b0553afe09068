/*
 * Splits a string on the platform path separator and returns the pieces one at a time through
 * Enumeration. The no-argument constructor reads a system property whose name comes from
 * StringDecoder3.decodeSegment and passes the value to the string constructor, which rejects null
 * with IllegalArgumentException. hasMoreElements, nextToken and nextElement delegate to one
 * StringTokenizer, so empty entries between adjacent separators never appear. The public static
 * counters are shared by all instances and rewritten in most calls, but tokens never depend on
 * them.
 */
package app.codec;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Enumerates the entries of a list separated by {@link File#pathSeparator}.
 */
public class PathTokenEnumeration implements Enumeration {

    /**
     * Created once per instance; each nextToken call advances it.
     */
    private StringTokenizer tokenizer;

    /**
     * Shared mutable counters that only affect one another.
     */
    public static int increment = 1;
	public static int counter = 50;
	public static int state;
	public static int modulus = 2;

    public PathTokenEnumeration() throws IllegalArgumentException {
        // If the property is not set, getProperty returns null and the next constructor throws.
        this(System.getProperty(StringDecoder3.decodeSegment("", '-', (char)4)));
    }

    public PathTokenEnumeration(final String pPath) throws IllegalArgumentException {
        // Checked before the tokenizer is built, so a null path never reaches StringTokenizer.
        if ( pPath == null ) {
            throw new IllegalArgumentException();
        }
        // With ":" as the separator, "a::b" yields "a" and then "b".
        tokenizer = new StringTokenizer( pPath, File.pathSeparator );
        // Opaque arithmetic on the shared counters; it does not affect the tokens.
        int product = (getConstantA() + increment) * getConstantA();
        int mod = modulus;
        if (product % mod != state) {
            state = 9;
            int counterValue = counter;
            if (counterValue * (increment + counterValue) % mod != 0) {
                counter = getConstantA();
                state = getConstantA();
            }
        }
    }

	public static int getConstantA(){
		return 98;
	}
	public static int getScale(){
		return 2;
	}

    @Override
    public boolean hasMoreElements() {
        int counterValue = counter;
        if ((increment + counterValue) * counterValue % getScale() != state) {
            counter = 24;
            state = 36;
            if (counter * (increment + counter) % modulus != 0) {
                counter = 86;
                state = getConstantA();
            }
        }
        // The answer comes only from the tokenizer; the counter updates above do not influence it.
        return tokenizer.hasMoreElements();
    }

    public String nextToken() {
		int counterValue = counter;
		int num1 = (increment + counterValue) * counterValue % modulus;
		if ((getConstantA() + increment) * getConstantA() % modulus != state)
		{
			counter = 87;
			state = getConstantA();
		}
		if (num1 != state)
		{
			counter = getConstantA();
			state = getConstantA();
		}
        // Throws NoSuchElementException once the tokens are exhausted.
        return tokenizer.nextToken();
    }

    @Override
    public Object nextElement() {
        // Returns the same String as nextToken, typed as Object to satisfy Enumeration.
        final String token = nextToken();
        int counterParam = counter;
        int stateParam = state;
        if ((increment + counterParam) * counterParam % modulus != stateParam)
		{
			int constA = getConstantA();
			counter = constA;
			state = 31;
			if ((increment + constA) * constA % modulus != 31)
			{
				counter = getConstantA();
				state = 49;
			}
		}

        return token;
    }
}
