/*
 * Common contract: decode a string using a single char key.
 */
package app.codec;

public abstract class StringDecoder {

  public abstract String decode(String in, char key);

}
