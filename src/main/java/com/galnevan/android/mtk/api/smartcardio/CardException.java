package com.galnevan.android.mtk.api.smartcardio;

/**
 * A failure of a card terminal, card or channel operation. The reason code the constructors
 * accept comes from the reader driver; no caller reads it back.
 */
public class CardException extends Exception {

	public CardException(String message) {
		super(message);
	}

	public CardException(String message, int reason) {
		super(message);
	}

	public CardException(String message, Throwable cause) {
		super(message, cause);
	}

	public CardException(String message, Throwable cause, int reason) {
		super(message, cause);
	}

	public CardException(Throwable cause) {
		super(cause);
	}

	public CardException(Throwable cause, int reason) {
		super(cause);
	}
}
