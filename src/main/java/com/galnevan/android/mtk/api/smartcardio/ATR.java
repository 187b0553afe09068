package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.smartcard.CardATR;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * Answer To Reset. 
 * 
 */
public final class ATR implements Serializable {

	private static final long serialVersionUID = 2586317576182780925L;

	/**
	 * Constructs an <code>ATR</code> object.
	 * 
	 */
	public ATR(byte[] atrBytes) {
		 // The CardATR built here is the only state; equals, hashCode and toString all read from
		 // it.
		 atr = new CardATR(atrBytes);
	}
	
	/**
	 * Attempts to match two objects. 
	 * 
	 * @return Whether this object is equal to <code>obj</code>.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof ATR) == false)
			return false;
		
		if (this == obj)
			return true;
		
		// Equality depends only on the ATR bytes, so two objects built from equal arrays are equal
		// and hash alike.
		if (Arrays.equals(atr.array(), ((ATR)obj).getBytes()) == true)
			return true;
		
		return false;
	}
	
	/**
	 * Get a byte array containing the ATR bytes.
	 * 
	 * @return The ATR bytes.
	 */
	public byte[] getBytes() {
		// A copy is returned, so callers cannot change the bytes that equals and hashCode depend
		// on.
		return atr.array().clone();
	}
	
	/**
	 * Get a byte array containing the historical bytes in the answer to reset
	 * string.
	 * 
	 * @return A byte array containing the historical bytes in 
	 *         the answer to reset string. 
	 */
	public byte[] getHistoricalBytes() {
		return atr.getHistoricalBytes().clone();
	}
	
	/**
	 * Calculates a hash code value for the object.
	 * 
	 * @return The hash code value for this object.
	 */
	public int hashCode() {
		return Arrays.hashCode(atr.array());
	}
	
	/**
	 * String presentation of the ATR object.
	 * 
	 * @return A String representation of the ATR object.
	 */
	public String toString() {
		String atrStr = "";
		if (atr == null)
			return atrStr;

		byte[] atrBytes = atr.array();
		// Each byte gives two uppercase hex digits and a space, so {0x3B, 0x8F} becomes "3B 8F "
		// with a trailing space.
		for (int i = 0; i < atrBytes.length; i++)
			atrStr += String.format("%02X", atrBytes[i]) + " ";
		
		return atrStr;
	}
	
	private CardATR atr;
}
