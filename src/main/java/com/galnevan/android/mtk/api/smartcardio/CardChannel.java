package com.galnevan.android.mtk.api.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel to a {@link Card}.
 */
public abstract class CardChannel {

	/**
	 * Sends the command APDU and writes the response APDU into response.
	 *
	 * @return the length of the response
	 */
	public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

	public abstract void close() throws CardException;
}
