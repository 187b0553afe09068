package com.galnevan.android.mtk.smartcard;

import java.nio.ByteBuffer;

/**
 * A class for decoding &amp; parse an ATR (Answer To Reset, ISO/IEC 7816-3) from a card 
 * inserted in a connected PCSC reader.
 * 
 *
 */
public class CardATR {

    static final byte SCATR_TA = 0; 
    static final byte SCATR_TB = 1; 
    static final byte SCATR_TC = 2; 
    static final byte SCATR_TD = 3;

    static final byte SCATR_MAX_I = 7;

    /**
     * Indexed by the high nibble of T0 or a TD byte. The entry is how many interface bytes that
     * nibble announces, and it is checked against the ATR length before reading.
     */
    private static final byte[] Nbitmap = new byte[]{ 
        0, 1, 1, 2, 
        1, 2, 2, 3,
        1, 2, 2, 3,
        2, 3, 3, 4 };

    /**
     * Ftable and FMAXtable are indexed by the high nibble of a TA byte, Dtable by its low nibble.
     */
    private static final int Ftable[] = new int[]{
        372, 372, 558, 744,
        1116, 1488, 1860, 0,
        0, 512, 768, 1024,
        1536, 2048, 0, 0
    };

    private static final short FMAXtable[] = new short[] {
        40, 50, 60, 80, 
        120, 160, 200, 0,
        0, 50, 75, 100, 
        150, 200, 0, 0
    };

    private static final short Dtable[] = new short[]{
        0, 1, 2, 4,
        8, 16,  32, 64,
        12, 20, 0, 0,
        0, 0, 0, 0
    };

    static class ATRDefaults {
        byte X;          // one of SCATR_TA, SCATR_TB, SCATR_TC or SCATR_TD
        byte i;          // 1, 2, 3, 4, 5, 6 or 7
        byte value;      // the default value
        byte T;          // -1 means ignore
        
        ATRDefaults(byte id, byte block, byte v, byte p) {
        	X     = id;
        	i     = block;
        	value = v;
        	T     = p;
        }
    };
    
    /**
     * When a byte is absent, TXi4T takes the first entry whose X, i and T all match. Entries with
     * T of -1 serve only TXi, and the others only a request for that exact protocol.
     */
    static ATRDefaults atrDefaults[] = new ATRDefaults[]{
        // ATR defaults before parsing
    	new ATRDefaults(SCATR_TA, (byte)1, (byte)0x11, (byte)-1),
    	new ATRDefaults(SCATR_TC, (byte)1, (byte)0x00, (byte)-1),
    	new ATRDefaults(SCATR_TD, (byte)1, (byte)0x00, (byte)-1),
    	new ATRDefaults(SCATR_TC, (byte)2, (byte)0x0A, (byte)-1),
    	// PCSC defaults
    	new ATRDefaults(SCATR_TA, (byte)1, (byte)0x20, (byte) 1),
    	new ATRDefaults(SCATR_TB, (byte)1, (byte)0x4D, (byte) 1),
    	new ATRDefaults(SCATR_TC, (byte)1, (byte)0x00, (byte) 1),
    	// Protocol Defaults
    	new ATRDefaults(SCATR_TA, (byte)1, (byte)0x01, (byte)15),
    	new ATRDefaults(SCATR_TB, (byte)1, (byte)0x00, (byte)15),
    };

    private static class InterfaceByteState {
      public byte value; /* remember value to caluclate TCK */
      public byte present;
    }

    private byte TS = 0;
    private byte T0 = 0;
    /**
     * Indexed as [group][SCATR_TA..SCATR_TD]. The group is 0-based here, while TXi takes a 1-based
     * block index.
     */
    InterfaceByteState ib[][] = new InterfaceByteState[SCATR_MAX_I][4];
    private byte historical[];
    byte numi;

    private byte atr[];
    
    /**
     * Construct a Card ATR object from an integer buffer.
     * @param buffer The byte buffer from which to read the ATR content.
     * @throws IllegalArgumentException If the ATR data is malformed.
     */
    public CardATR(ByteBuffer buffer) throws IllegalArgumentException {
    	
    	for(int i=0; i<SCATR_MAX_I; i++) {
    		for(int j=0; j<4; j++) {
    			ib[i][j] = new InterfaceByteState();
    		}    		
    	}
    	
    	// Copies every remaining byte and advances the buffer's position to its limit.
    	atr = new byte[buffer.remaining()];
    	buffer.get(atr);
    	parse();    	
    }

    /**
     * Construct a Card ATR object from an array of bytes.
     * @param atr The byte array to decode.
     * @throws IllegalArgumentException If the ATR data is malformed.
     */
    public CardATR(byte atr[]) throws IllegalArgumentException {
    	
    	for(int i=0; i<SCATR_MAX_I; i++) {
    		for(int j=0; j<4; j++) {
    			ib[i][j] = new InterfaceByteState();
    		}    		
    	}
    	
    	// The array is kept, not copied, so the caller's later writes show up in array().
    	this.atr = atr;
    	parse();
    }

    private void parse() {
    	byte ix = 0, numtxi, x, y, tck = 0;
    	byte blockindex = 0;
    	
    	InterfaceByteState tck_found = new InterfaceByteState();
    	
    	// Only lengths from 2 to 33 bytes are accepted.
    	if ( (atr.length < 2) || (atr.length > 33)) {
    		throw new IllegalArgumentException("Invalid ATR length " + atr.length + "bytes.");
    	}

    	TS = atr[ix];
    	if ((TS != 0x3b) && (TS != 0x3f)) {
    		throw new IllegalArgumentException(String.format("Illegal TS byte 0x%02x", TS));
    	}
    	ix++;

    	T0 = atr[ix];
    	ix++;

    	// The low nibble of T0 is the historical byte count. It is taken before T0 is reused to
    	// hold each TD byte.
    	historical = new byte[T0 & 0xf];

    	// Start parsing
    	do {
    		// The high nibble says which of TA, TB, TC and TD follow. A zero nibble ends the
    		// interface bytes.
    		x = (byte) (T0 & 0xf0);

    		if (x == 0) {
    			break;
    		}

    		numtxi = Nbitmap[(x & 0xff) >> 4];

    		// The whole group is bounds-checked before any byte of it is read.
    		if (ix + numtxi > atr.length)
    		{
    			throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, numTxi %d, length %d)", ix, numtxi, atr.length));
    		}

    		if (blockindex < SCATR_MAX_I) {
    			x = (byte) (T0 & 0x10);
    			if (x != 0) {
    				ib[blockindex][SCATR_TA].value   = atr[ix];
    				ib[blockindex][SCATR_TA].present = 1;
    				ix++;
    			}
    			x = (byte) (T0 & 0x20);
    			if (x != 0) {
    				ib[blockindex][SCATR_TB].value   = atr[ix];
    				ib[blockindex][SCATR_TB].present = 1;
    				ix++;
    			}
    			x = (byte) (T0 & 0x40);
    			if (x != 0) {
    				ib[blockindex][SCATR_TC].value   = atr[ix];
    				ib[blockindex][SCATR_TC].present = 1;
    				ix++;
    			}

    			// y keeps whether TD was present, because x is reused and y drives the loop
    			// condition.
    			y = x = (byte) (T0 & 0x80);
    			if (x != 0) {
    				T0 = atr[ix];
    				ib[blockindex][SCATR_TD].value   = T0;
    				ib[blockindex][SCATR_TD].present = 1;

    				if ((T0 & 0x0f) != 0) { // TCK if T=0 not used in all eTDs
    					tck_found.present |= 1;
    				}
    				ix++;
    			}
    			blockindex++;
    		}
    		else
    		{
    			// beyond the stored groups only the TD bytes are followed
    			ix += Nbitmap[(T0 & 0x70) >> 4];
    			y = x = (byte)(T0 & 0x80);
    			if (x != 0)
    			{
    				T0 = atr[ix];
    				if ((T0 & 0x0f) != 0) {	// TCK if T=0 not used in all eTDs
    					tck_found.present |= 1;
    				}
    				ix++;
    			}
    		}
    	} while (y != 0);
    	// numi is the number of stored groups, at most SCATR_MAX_I.
    	numi = blockindex;

    	if (ix + historical.length > atr.length) {
    		throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, historical %d, length %d)", ix, historical.length, atr.length));
    	}
    	System.arraycopy(atr, ix, historical, 0, historical.length);
    	ix += historical.length;

    	if (tck_found.present == 1 && (ix + 1) > atr.length) {
    		throw new IllegalArgumentException(String.format("Indicated length exceed the ATR length (ix %d, TCK present, length %d)", ix, atr.length));
    	}
    	if (tck_found.present == 1) {
    		tck_found.value = atr[ix];
    		ix++;
    	}

    	// Trailing bytes beyond TCK, or a short parse, are rejected.
    	if (ix != atr.length) {
    		throw new IllegalArgumentException(String.format("Invalid parsed length (ix %d, length %d)", ix, atr.length));
    	}

    	if (tck_found.present == 1) { //Verify TCK
    		// The XOR runs from T0 through TCK and skips TS, and it must come to 0. For example,
    		// in 3B 80 01 81, TD1 of 01 requires a TCK, and 80^01^81 = 00.
    		for (int i = 1; i < atr.length; i++) {
    			tck ^= atr[i];
    		}
    		if (tck != 0)
    		{
    			throw new IllegalArgumentException("Invalid TCK");
    		}
    	}
    }

    int FDindex2D(byte ta) {
	    return Dtable[ta&0x0F];
    }

    int FDindex2F(byte ta) {
	    return Ftable[(ta&0xff)>>4];
    }

    int FDindex2Fmax(byte ta) {
    	// For example, a TA of 0x11 gives FMAXtable[1] * 100000 = 5000000.
    	return FMAXtable[(ta&0xff)>>4] * 100000;
    }

    int TXi(byte interfaceByteId, byte blockIndex, byte out[]) {
    	return TXi4T(interfaceByteId, blockIndex, (byte) -1, out);
    }

    /**
     * blockIndex is 1-based and out needs at least one element. A protocol of -1 reads group
     * blockIndex directly. Any other protocol counts only the groups whose preceding TD names that
     * protocol.
     */
    int TXi4T(byte interfaceByteId, byte blockIndex, byte protocol, byte[] out) {
    	
    	byte present = 0;	    
	    int retval = 0;		
    	byte count = 1;
    	out[0] = 0x00;    	

    	// A blockIndex of 0, or an id past SCATR_TD, returns 0 with out[0] cleared.
    	if ((blockIndex != 0) && (interfaceByteId <= SCATR_TD)) {
    		if(protocol != -1) {
    			for (int i = 2; i < numi; i++) { // fetch the requested interface byte, but only when associated protocol is known and equal requested protocol
    				if ((ib[i-1][SCATR_TD].present == 1) && ((ib[i-1][SCATR_TD].value & 0x0f) == protocol)) {
    					if (blockIndex == count) {
    						present = ib[i][interfaceByteId].present; 
    						out[0] = ib[i][interfaceByteId].value;
    						break;
    					}
    					else {
    						count++;
    					}
    				}
    			}
    		}
    		else {
    			// A block beyond the parsed groups is treated as absent and falls through to the
    			// defaults.
    			if (blockIndex <= numi) { // fetch value if available and found
    				present = ib[blockIndex-1][interfaceByteId].present; 
    				out[0] = ib[blockIndex-1][interfaceByteId].value;
    			}
    		}
    			
    		if (present == 0) { // or fetch any default values if available
    			for (int i=0; i < atrDefaults.length; i++) {
    				// All three fields must match. The first matching entry wins.
    				if ((atrDefaults[i].X == interfaceByteId) &
    					(atrDefaults[i].i == blockIndex) &
    					(atrDefaults[i].T == protocol)) {
    					out[0] = atrDefaults[i].value;
    					retval = 1;
    					break;
    				}
    			}

	    	} 
	    	
	    	// present is 0 or 1, so this is 2 when the byte was found in the ATR and 1 when a
	    	// default was used.
	    	return retval + present*2;

	    } // return 1 when interface byte is returned with default settings
	    //       2 when interface byte is returned with present from the ATR
	    //       3 when both default and present is returned
	    //       0 on error



	    return 0;
    }

    /**
     * Gets this ATR as a byte array
     * @return The ATR as a byte array.
     */
    public byte[] array() {    	
    	// Returns a copy, so callers cannot change the stored ATR through it.
    	return atr.clone();
    }

    /**
     * Gets the available protocols as specified by TD bytes in the ATR.   
     * @return The available protocols.
     */
    public byte getAvailProtocols() {
		
    	byte retval = 0;
	    byte dummy[] = new byte[1];

	    // When TA2 is present, only the protocol in its low nibble is reported. The result is a
	    // bitmask with bit T set, so T=1 gives 0x02.
	    if (TXi(SCATR_TA, (byte)2, dummy) == 2) {
		    retval |= 1<<(dummy[0]&0x0f);
	    }
	    else {
		    // fetch default as TD1=XXY0, dummy now contains TD1
		    int protocolmask=1;
		    for (byte i=1; i<=SCATR_MAX_I; i++) {
			    // A missing TD1 still yields its default of 0x00, so bit 0 (T=0) is set.
			    if (TXi(SCATR_TD, i, dummy) > 0) {
				    // If a value is present, we have tested it,
				    // the value itself is the T= value
				    retval |= protocolmask << (dummy[0]&0x0f);
			    }
		    }
	    }	    
	    return retval;
    }
    
    /**
     * Gets the preferred protocol
     *    Determine the active protocol upon reset. In the ATR, there is one
	 *    interface byte that indicates the
	 *    protocol to be active immediate after the reset. Check the interface
	 *    byte TA(2) first. If this byte does not exist, check the TD(1) interface
	 *    byte instead.
	 *    
     * @return The preferred protocol.
     */
    public byte getDefProtocol() {    	
    	byte dummy[] = new byte[1];
    	
	    // Falls back to TD1 when TA2 is absent. If TD1 is also absent, its default of 0x00 makes
	    // the result 0.
	    if (TXi(SCATR_TA, (byte)2, dummy) != 2)
	    {
		    // when TA2 is absent, TD1 is used
		    TXi(SCATR_TD, (byte)1, dummy);
	    }
	    return (byte) (dummy[0]&0x0f);
    }

    /**
     * Get the historical bytes
     *    These bytes are optional and their meaning can be subject
	 *    to proprietary interpretation. They can be regularized if they conform
	 *    to ISO/IEC 7816-4 (e.g. response to commands like GET DATA).
     * @return The historical bytes
     */
    public byte[] getHistoricalBytes() {    	
    	// Returns a copy, so callers cannot alter the parsed historical bytes.
    	return historical.clone();
    }
    
    /**
     * Test for adherence the direct convention
     *    ATR_DIRECT is adhered to when the initial byte is 0x3B.
     * @return true if this ATR indicates the direct convention
     */
    public boolean isDirectConvention() {    	
    	return (TS == 0x3B);
    }
}
