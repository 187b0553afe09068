package com.galnevan.android.mtk.api.smartcardio;

/**
 * A card reader slot.
 */
public abstract class CardTerminal {

	public abstract String getName();

	/** Connects to the inserted card with the given protocol ("*" for any). */
	public abstract Card connect(String protocol) throws CardException;

	public abstract boolean isCardPresent() throws CardException;

	/** @return true when a card was present before the timeout ran out */
	public abstract boolean waitForCardPresent(long timeout) throws CardException;

	/** @return true when the card was absent before the timeout ran out */
	public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
