package com.galnevan.android.mtk.api.smartcardio;

/**
 * 
 * Thrown in the smart card not present cases.
 * Subclass of <code>CardException</code>.
 *
 */
public class CardNotPresentException extends CardException {

	private static final long serialVersionUID = -7170190988936674471L;

	/**
	 * The constructor sets only the message but does not set the detail reason 
	 * code.
	 * 
	 * @param message the detail message. The detail message is saved for 
	 *        later retrieval by the <code>getMessage()</code> method. 
	 */
	public CardNotPresentException(String message) {
		// The reason code is left to whatever default CardException gives when none is passed.
		super(message);
	}

	/**
	 * The constructor sets the message as well as the detail reason code.
	 * 
	 * @param message the detail message. The detail message is saved for 
	 *        later retrieval by the <code>getMessage()</code> method.
	 * @param reason the detail reason code
	 */
	public CardNotPresentException(String message, int reason) {
		// Passes the reason code through unchanged; this class adds no state of its own.
		super(message, reason);
	}

	/**
	 * The constructor sets only the message and cause but 
	 * does not set the detail reason code.
	 * 
	 * @param message the detail message. The detail message is saved for 
	 *        later retrieval by the <code>getMessage()</code> method. 
	 * @param cause the cause. The cause is saved for later retrieval by the
	 *        <code>getCause()</code> method.
	 */
	public CardNotPresentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new <code>CardNotPresentException</code> with the specified
	 * detail message and cause and an explicit detail reason code.
	 * 
	 * @param message the detail message. The detail message is saved for
	 *        later retrieval by the <code>getMessage()</code> method. 
	 * @param cause the cause. The cause is saved for later retrieval by the
	 *        <code>getCause()</code> method.
	 * @param reason the detail reason code
	 */
	public CardNotPresentException(String message, Throwable cause, int reason) {
		// Like the other constructors, this only forwards to the matching CardException
		// constructor, so the stored message, cause and reason come from there.
		super(message, cause, reason);
	}

	/**
	 * Constructs a new <code>CardNotPresentException</code> with
	 * the given cause, and no detail reason code.
	 * 
	 * @param cause the cause. The cause is saved for later retrieval by the
	 *        <code>getCause()</code> method.
	 */
	public CardNotPresentException(Throwable cause) {
		// With only a cause, the message comes from whatever CardException derives from that
		// cause.
		super(cause);
	}

	/**
	 * Constructs a new <code>CardNotPresentException</code> with
	 * the given cause and an explicit detail reason code.
	 * 
	 * @param cause the cause. The cause is saved for later retrieval by the
	 *        <code>getCause()</code> method.
	 * @param reason the detail reason code
	 */
	public CardNotPresentException(Throwable cause, int reason) {
		super(cause, reason);
	}
}
