package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class for response APDUs as defined in ISO 7816-4.
 * <p>
 * A response APDU consists of a body and a two-byte trailer:<pre><code>
 * 
 *     | variable data (Lr - 2 bytes) | SW1 | SW2 |
 * 
 *  where
 *          Lr - the length of the response APDU
 * </code></pre>
 * The smallest possible response APDU is 2 bytes long and consist of the
 * response trailer only (SW1 and SW2).
 * <p>
 * A response APDU is not required to contain body data.
 * 
 * 
 */
public final class ResponseAPDU implements Serializable {

	private static final long serialVersionUID = -3046208246857580997L;

	/**
	 * Constructs a <code>ResponseAPDU</code> from the binary representation. 
	 * The contents of the array is used directly (it is not cloned).
	 * 
	 * If the input array is 2 bytes long the body length is set to 0 and the
	 * trailer is taken from the input data.
	 * 
	 * @param apdu the binary representation of the response APDU
	 * @throws IllegalArgumentException If input buffer is less than 2 bytes.
	 */
	public ResponseAPDU(byte[] apdu) {

		// A null array throws NullPointerException here, not IllegalArgumentException.
		if (apdu.length < 2) {
			throw new IllegalArgumentException("Response must be at least 2 bytes");
		}
		// The array is not copied, so later changes by the caller show up in every getter, equals
		// and hashCode.
		this.apdu = apdu;
	}

	/**
	 * Compares this object with the specified object for equality.
	 *  
	 * @param object the reference object with which to compare    
	 * @return <code>true</code> if ths object is the same as the
	 *  <code>obj</code> argument, <code>false</code> otherwise.
	 */
	public boolean equals(Object object) {

		if (this == object) 
			return true;
		
		if (object instanceof ResponseAPDU == false) 
			return false;
		
		return Arrays.equals(((ResponseAPDU)object).getBytes(), apdu);
	}
	/**
	 * Byte array of the ResponseAPDU
	 * 
	 * @return The binary representation of this response APDU. Changes to the 
	 * returned array do not update this ResponseAPDU.
	 */
	public byte[] getBytes() {
		return apdu.clone();
	}

	/**
	 * Get a byte array containing the data of the body.
	 * 
	 * @return The data in the body. Changes to the returned array do not update
	 * this ResponseAPDU. The returned array may have length 0.	
	 */
	public byte[] getData() {
		// Everything before the last two bytes is body; a 2-byte response gives an empty array.
		int dataLength = apdu.length - 2;
		byte[] data = new byte[dataLength];
		System.arraycopy(apdu, 0, data, 0, dataLength);
		return data;
	} 

	/**
	 * Get the body length.
	 * 
	 * @return The length of the body (0 or more). 
	 */
	public int getNr() {
		return apdu.length - 2;
	}

	/**
	 * Get response trailer value.
	 * 
	 * @return A 16 bit value represented by the response trailer.
	 */
	public int getSW() {
		int temp_sw1sw2 = 0;
		// SW1 is the high byte: 0x90 0x00 gives 0x9000.
		temp_sw1sw2 = ((((int)apdu[apdu.length - 2]) & 0xFF) << 8) | 
			((((int)apdu[apdu.length-1]) & 0xFF));
		return temp_sw1sw2;
	}

	/**
	 * Get bits b15-b8 of the bytes comprising the trailer.
	 * 
	 * @return The integer value of this bit field (0-255).
	 */
	public int getSW1() {
		// Masking keeps the value from 0 to 255 rather than sign-extending.
		return ((int)apdu[apdu.length - 2] & 0xFF);
	}

	/**
	 * Get bit b7-b0 of the bytes comprising the trailer.
	 * 
	 * @return The integer value of this bit field (0-255).
	 */
	public int getSW2() {
		return ((int)apdu[apdu.length - 1] & 0xFF);
	}

	/**
	 * Calculates a hash code value for the object.
	 * 
	 * @return A hash code value for the object.
	 */
	public int hashCode() {
		return Arrays.hashCode(apdu);
	}

	/**
	 * Same format as the other classes: each byte as two uppercase hex digits plus a space, "90 00
	 * " for a plain success trailer.
	 */
	public String toString() {
		String apduStr = "";
		if (apdu == null)
			return apduStr;

		for (int i = 0; i < apdu.length; i++)
			apduStr += String.format("%02X", apdu[i]) + " ";

		return apduStr;
	}
	
	private byte[] apdu = new byte[0];
}
