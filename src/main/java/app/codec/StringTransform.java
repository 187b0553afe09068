package app.codec;

/**
 * Transformation applied to a string together with two character arguments.
 */
public abstract class StringTransform {

    public abstract String replaceChar(final String obj, final char oldChar, final char newChar); 

}
