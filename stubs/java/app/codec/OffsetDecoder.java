package app.codec;

/*
 * Stand-in, not the project's class: the code hides its own strings behind app.codec, and this
 * build decodes none of them. This type exists so that StringDecoder3 and its callers compile;
 * it refuses to decode, and StringDecoder3 answers "" for every hidden string.
 */
public class OffsetDecoder extends CharStringTransform {

    @Override
    public String transform(String in, char key) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
