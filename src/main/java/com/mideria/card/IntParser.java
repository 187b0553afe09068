/*
 * Parses a decimal integer string; null or non-numeric input throws NumberFormatException.
 */
package com.mideria.card;

public class IntParser {
	
	public static int parse(String sOrientation) {
		return Integer.parseInt(sOrientation);
	}

}
