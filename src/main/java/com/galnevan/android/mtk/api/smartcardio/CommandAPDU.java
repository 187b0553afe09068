package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 
 * Class for command APDUs defined in ISO 7816-4.
 * 
 * <p>A command APDU consists of a four-byte header and a body of variable
 * length.
 *         
 * <p>The following is the structure of the header:
 * 
 *  <p><code><pre>
 *       Byte 0 = CLA (Class)
 *       Byte 1 = INS (Instruction for the command)
 *       Byte 2 = P1 (Parameter for the command)
 *       Byte 3 = P2 (Parameter for the command)
 *  </pre></code>
 *         	
 * <p>The body of a C-APDU can contain the following elements:
 * <p><code><pre>
 *       Lc = the number of data bytes to be sent to the card
 *       Data = Lc bytes of data
 *       Le = the maximum number of bytes expected in the data field
 *            of the response to the command
 * </pre></code>
 * <p>
 * The following encodings are accepted:
 * <pre><code>
 *  Case 1  : header only (length 4)
 *  Case 2S : header | Le (1 byte, 0 means 256)
 *  Case 3S : header | Lc (1 byte, non-zero) | Data
 *  Case 4S : header | Lc (1 byte, non-zero) | Data | Le (1 byte, 0 means 256)
 *  Case 2E : header | 0x00 | Le (2 bytes, 0 means 65536)
 *  Case 3E : header | 0x00 | Lc (2 bytes, non-zero) | Data
 *  Case 4E : header | 0x00 | Lc (2 bytes, non-zero) | Data | Le (2 bytes, 0 means 65536)
 * </code></pre>
 *   
 */
public final class CommandAPDU implements Serializable {

	private static final long serialVersionUID = -4828626900774651997L;

	/**
	 *  Constructs a body-less ADPU, Case 1, with four arguments.
	 * 
	 * @param cla the CLA byte (unsigned)
	 * @param ins the INS byte (unsigned)
	 * @param p1 the P1 byte (unsigned)
	 * @param p2 the P2 byte (unsigned)
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2) {
	    this(cla, ins, p1, p2, null, 0, 0, 0);
	}

	/**
	 * Constructs an ADPU with five arguments, Case 2S.
	 * 
	 * @param cla the CLA byte (unsigned)
	 * @param ins the INS byte (unsigned)
	 * @param p1 the P1 byte (unsigned)
	 * @param p2 the P2 byte (unsigned)
	 * @param le the max expected length of the response
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, int le) {
	    this(cla, ins, p1, p2, null, 0, 0, le);
	}

	/**
	 * Constructs an ADPU with five arguments, Case 3S.
	 *  The arguments are copied from data.
	 * 
	 * @param cla the CLA byte (unsigned)
	 * @param ins the INS byte (unsigned)
	 * @param p1 the P1 byte (unsigned)
	 * @param p2 the P2 byte (unsigned)
	 * @param data the data bytes
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
	    this(cla, ins, p1, p2, data, 0, getDataLength(data), 0);
	}

	/**
	 * Constructs an ADPU with six arguments.
	 *   The arguments are copied from data.
	 * 
	 * @param cla the CLA byte (unsigned)
	 * @param ins the INS byte (unsigned)
	 * @param p1 the P1 byte (unsigned)
	 * @param p2 the P2 byte (unsigned)
	 * @param data the data bytes
	 * @param le the max expected length of the response
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
	    this(cla, ins, p1, p2, data, 0, getDataLength(data), le);
	}

	/**
	 * Constructs an ADPU with seven arguments.
	 *  The arguments are copied from data, starting at offset
	 * @param cla the CLA byte (unsigned)
	 * @param ins the INS byte (unsigned)
	 * @param p1 the P1 byte (unsigned)
	 * @param p2 the P2 byte (unsigned)
	 * @param data the data bytes
	 * @param dataOffset the offset within the data buffer
	 * @param dataLength the length to read
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
	        int dataOffset, int dataLength) {
	    this(cla, ins, p1, p2, data, dataOffset, dataLength, 0);
	}

    /**
     * Constructs an ADPU with eight arguments, fully-specified.
     *   The arguments are copied from data, starting at offset
     * @param cla the CLA byte (unsigned)
     * @param ins the INS byte (unsigned)
     * @param p1 the P1 byte (unsigned)
     * @param p2 the P2 byte (unsigned)
     * @param data the data bytes
     * @param dataOffset the offset within the data buffer
     * @param dataLength the length to read
     * @param le the max expected length of the response
     */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
	        int dataOffset, int dataLength, int le) {

		// The buffer holds five bytes plus data unless both data and Le are present, when one more
		// byte is added for Le. With le == 0 and no data only the four header bytes are kept
		// (Case 1). An Le above 256 needs the extended encoding.
		if (le > 256) {
			apdu = new byte[7 + dataLength + ((dataLength != 0) ? 2 : 0)];
		} else if ((le == 0) || ((le != 0) && (dataLength == 0))) {
			apdu = new byte[((le == 0) && (dataLength == 0)) ? 4 : 5 + dataLength];
		} else {// Both fields Lc and Le are present hence last byte is for Le.
            apdu = new byte[5 + dataLength + 1];
        }
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		
		// This check comes after the array is sized, so a bad call still allocates first. A
		// negative dataLength fails earlier, when the array is sized.
		if ((dataLength != 0) && (data == null))
			throw (new IllegalArgumentException("data cannot be null "
					+ "if dataLength is non-zero"));
		
		if (le > 256) {// Case 2E or 4E. Le needs two bytes.
			apdu[4] = 0;
			if (dataLength != 0) {
				apdu[5] = (byte) (dataLength >> 8);
				apdu[6] = (byte) dataLength;
				System.arraycopy(data, dataOffset, apdu, 7, dataLength);
			}
			apdu[apdu.length - 2] = (byte) (le >> 8);
			apdu[apdu.length - 1] = (byte) le;
		} else if ((dataLength != 0) && (le == 0)) {// Case 3S. Dataset without Le.
			//4 bytes header + Lc
			apdu[4] = (byte) dataLength;
			System.arraycopy(data, dataOffset, apdu, 5, dataLength);
		} else if ((dataLength == 0) && (le != 0)) {// Case 2S. Only Le is set.
			apdu[4] = (byte) le;
		} else if ((dataLength != 0) && (le != 0)) {// Case 4S. Both Lc 
			//and Le set.
			
			apdu[4] = (byte) dataLength;
			System.arraycopy(data, dataOffset, apdu, 5, dataLength);
			// Le goes in the last slot; a le of 256 casts to 0x00, which the parser reads back as
			// 256.
			apdu[apdu.length - 1] = (byte) le;
		}

		// Parsing the bytes just built sets Lc, Le and the data offset the same way as for raw
		// input, and throws if the encoding does not come out consistent.
		parseAPDU();
	}
	
	/**
	 * Constructs a CommandAPDU from the contents of byte buffer.
	 * 
	 * @param byteBuffer ByteBuffer
	 */
	 public CommandAPDU(ByteBuffer byteBuffer) {
		apdu = new byte[byteBuffer.remaining()];
		// Reads from the backing array at the array offset plus position through remaining. The
		// buffer's position is not advanced, and a buffer with no accessible array throws.
		System.arraycopy(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), apdu, 0,
				byteBuffer.remaining());
		parseAPDU();
	}

	 /**
	  * Constructs a CommandAPDU from the contents of a byte array.
	  * Use the current contents of the array; it is not cloned.
	  * 
	  * @param apdu the binary representation of the command APDU
	  */
	public CommandAPDU(byte[] apdu) {
		// The caller's array is kept as is, so later changes to it alter this object while the
		// parsed Lc and Le stay as they were.
		this.apdu = apdu;
		parseAPDU();
	}

	/**
	 * Constructs a CommandAPDU from the contents of a byte array.
	 * 
	 * @param apdu the binary representation of the command APDU
	 * @param apduOffset the offset in the array to start at
	 * @param apduLength the length of the command APDU
	 */
	public CommandAPDU(byte[] apdu, int apduOffset, int apduLength) {
		this.apdu = new byte[apduLength];
		System.arraycopy(apdu, apduOffset, this.apdu, 0, apduLength);
		parseAPDU();
	}

	/**
	 * Get the input data length.
	 * 
	 * @param data Input data.
	 * @return The length of the input data.
	 */
	private static int getDataLength(byte[] data) {
		if (data == null)
			return 0;
		else
			return data.length;
	}

	/**
	 * Verifies that the APDU is properly encoded and extracts values for Lc and Le.
	 */
	private void parseAPDU() {
		int p3;

		if (apdu.length < 4) {
			throw new IllegalArgumentException("An APDU is at least 4 bytes long");
		}

		// The header bytes are sign-extended, so 0x80 becomes -128; getCLA, getINS, getP1 and
		// getP2 return these values.
		cla = (int)apdu[0];
		ins = (int)apdu[1];
		p1 = (int)apdu[2];
		p2 = (int)apdu[3];

		if (apdu.length == 4) { //Case 1
			Lc = 0;
			Le = 0;
			return;
		}

		// The fifth byte is masked to 0 to 255 because it serves as a length.
		p3 = (int)apdu[4] & 0xff;

		if (apdu.length == 5) { //Case 2S
			if (p3 == 0)
				Le = 256;
			else
				Le = p3;
			return;
		}

		if (p3 != 0) {	
			// A non-zero p3 means short encoding. The length must be exactly 5 + p3 for Case 3S or
			// 6 + p3 for Case 4S; anything else is rejected.
			if (apdu.length == (5 + p3)) { //Case 3S
				Lc = p3;
				dataOffset = 5;
				return;
			} else if (apdu.length == (5 + p3 + 1)) { //Case 4S
				Lc = p3;
				dataOffset = 5;
				int temp = (int)apdu[apdu.length-1] & 0xff;
				if (temp == 0)
					Le = 256;
				else 
					Le = temp;
				return;
			} else {   //apdu.length Case 4S failed
				throw new IllegalArgumentException("Incomplete/Invalid APDU. "
						+ "p3 = " + p3
						+ " apdu length = " + apdu.length);
			}
		} else { //p3 == 0
			// A zero fifth byte with more than five bytes means extended encoding, which needs at
			// least the marker and two length bytes.
			if (apdu.length < 7) {
				throw new IllegalArgumentException("Incomplete/Invalid APDU. "
						+ "p3 = " + p3
						+ " apdu length = " + apdu.length);
			}

			if (apdu.length == 7) { //Case 2E (Le present)
				if (apdu[4] != 0x00) {
					throw (new IllegalArgumentException("Incomplete/Invalid APDU. "
							+ "C5 = " + (int)apdu[4]
									+ " apdu length = " + apdu.length));
				}
				// Big-endian Le: bytes 0x01 0x00 give 256, and 0x00 0x00 stands for 65536.
				Le = ((((int)apdu[5]) & 0xFF) << 8) | 
					(((int)apdu[6]) & 0xFF);
				
				if (Le == 0) 
					Le = 65536;
				return;
			} else { //<len> > 7 (apdu.length > 7)
				if (apdu[4] != 0x00) {
					throw (new IllegalArgumentException("Incomplete/Invalid APDU. "
							+ "C5 = " + (int)apdu[4]
									+ " apdu length = " + apdu.length));
				}

				Lc = ((((int)apdu[5]) & 0xFF) << 8) | 
					(((int)apdu[6]) & 0xFF);

				// In extended form a two-byte zero after the marker is valid only as Le (Case 2E),
				// so a zero Lc with trailing bytes is rejected.
				if (Lc == 0) {//Lc cannot be set to 0 for ext. length encoding. 
					throw (new IllegalArgumentException("Incomplete/Invalid APDU. "
							+ "Lc = " + 0
							+ " apdu length = " + apdu.length));
				}
				if (apdu.length == (7 + Lc)) {// Le is absent
					dataOffset = 7;
					return;
				} else if (apdu.length == (7 + Lc + 2)) {//Le is present

					dataOffset = 7;
					// The last two bytes are a big-endian Le; zero again means 65536.
					int temp = (((int)(apdu[apdu.length - 2]) & 0xFF) << 8) | 
					(((int)apdu[apdu.length - 1]) & 0xFF);

					if (temp == 0) 
						Le = 65536;
					else
						Le = temp;

					return;
				} else {//extended encoding but the invoked encoding length failed
					throw (new IllegalArgumentException("Invalid APDU"));
				}
			}
		}
	}
	
	/**
	 * Compares this object with the specified object for equality.
	 * 
	 * @param object the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; 
	 * false otherwise. 
	 */
	public boolean equals(Object object) {
		if (this == object) {
		 	return true;
		}
		if (object instanceof CommandAPDU == false)
			return false;
		// Compares the whole encoding, so the same command written in short and extended form is
		// not equal.
		return Arrays.equals(((CommandAPDU)object).getBytes(), apdu);
	}

	/**
	 * Get the bytes of the command APDU. 
	 * 
	 * @return The binary representation of this command APDU. 
	 * Changes to the returned array do not update this CommandAPDU. 
	 */
	public byte[] getBytes() {
		return apdu.clone();
	}

	/**
	 * Get an integer value with the CLA byte (sign-extended).
	 * 
	 * @return The CLA byte as an integer.
	 */
	public int getCLA() {
		return cla;
	}

	/**
	 * Get a byte array for the data field.
	 * 
	 * @return The data field of the command APDU. 
	 * Changes to the returned array do not update this CommandAPDU. 
	 * The return value may be null if dataLength is zero.
	 */
	public byte[] getData() {
		// Lc is 0 for cases 1 and 2, and null is returned then rather than an empty array.
		int dataLength = Lc;
		if (dataLength == 0) {
			return null;
		}

		byte[] data = new byte[dataLength];
		System.arraycopy(apdu, dataOffset, data, 0, dataLength);
		return data;
	}

	/**
	 * Get an integer value with the INS byte (sign-extended).
	 * 
	 * @return The INS byte as an integer.
	 */
	public int getINS() {
		return ins;
	}

	/**
	 * Get an integer value with the Lc parameter as its unsigned value.
	 * 
	 * @return The length of data sent to the card. 0 is returned for cases 1 and 2.
	 */
	public int getNc() {
		return Lc;
	}

	/**
	 * Get an integer value with the Le parameter with its unsigned value.
	 * 
	 * @return The maximum length of data accepted by this command. 
	 * 0 is returned for cases 1 and 3.
	 */
	public int getNe() {
		return Le;
	}

	/**
	 * Get an integer value with the P1 byte (sign-extended).
	 * 
	 * @return The P1 byte as an integer.
	 */
	public int getP1() {
		return p1;
	}

	/**
	 * Get an integer value with the P2 byte (sign-extended).
	 * 
	 * @return The P2 byte as an integer.
	 */
	public int getP2() {
		return p2;
	}

	/**
	 * Calculates a hash code value for the object.
	 * 
	 * @return The hash code value for this object.
	 */
	public int hashCode() {
		return Arrays.hashCode(apdu);
	}

	/**
	 * String presentation of the APDU object.
	 * 
	 * @return A String representation of the object.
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
	private int cla = 0;
	private int ins = 0;
	private int p1 = 0;
	private int p2 = 0;
	private int Lc = 0;
	private int dataOffset = 0;
	private int Le = 0;
}
