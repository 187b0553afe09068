package com.galnevan.android.mtk.api.smartcardio;

/**
 * A failure of a card terminal, card or channel operation, with an optional reason code.
 */
public class CardException extends Exception {

	private final int reason;

	public CardException(String message) {
		this(message, 0);
	}

	public CardException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public CardException(String message, Throwable cause) {
		this(message, cause, 0);
	}

	public CardException(String message, Throwable cause, int reason) {
		super(message, cause);
		this.reason = reason;
	}

	public CardException(Throwable cause) {
		this(cause, 0);
	}

	public CardException(Throwable cause, int reason) {
		super(cause);
		this.reason = reason;
	}

	@Override
	public String toString() {
		return reason == 0 ? super.toString() : super.toString() + " (reason " + reason + ")";
	}
}
