package com.galnevan.android.mtk.api.smartcardio;

/**
 * A connection to the card in a {@link CardTerminal}.
 */
public abstract class Card {

	public abstract ATR getATR();

	/** "T=0" or "T=1". */
	public abstract String getProtocol();

	public abstract CardChannel getBasicChannel();

	public abstract void disconnect(boolean reset) throws CardException;
}
