package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.util.Arrays;

/**
 * Represents a message used in BT protocol. Contains request and response message types used for Presence messages and
 * communicating session key.
 */
public class ProtocolMessage {

	public static boolean validateMessages = true;
	public static boolean defaultRequestMode = false;
	private byte[] data = null;
	private int type = -1;
	private int totalLength = -1;
	private int bodyLength = -1;
	private boolean isRequest = true;

	/**
	 * Create a new message with the given type and content.
	 *
	 * @param requestMessage boolean indicating if its a request or response message
	 * @param messageType    message type
	 * @param messageBody    message body
	 */
	public ProtocolMessage(boolean requestMessage, int messageType, byte[] messageBody) {
		this.isRequest = requestMessage;
		this.data = buildFrame(messageType, messageBody);
		validate();
	}

	/**
	 * Create a new message from the given data. The message is checked for the correct length, syntax, and request
	 * message type.
	 *
	 * @param requestMessage boolean indicating if its a request or response message
	 * @param messageData    to create the ProtocolMessage
	 */
	public ProtocolMessage(boolean requestMessage, byte[] messageData) {
		this.isRequest = requestMessage;
		this.data = messageData.clone();
		validate();
	}

	/**
	 * Produce a ready-to-send data by prepending a valid header to the message body. Throws an exception if the message
	 * type is out of range or the given message is too long.
	 */
	private static byte[] buildFrame(int messageType, byte[] messageBody) throws IllegalArgumentException {
		byte[] myMessageBody = messageBody;

		int len;
		byte[] data;

		// Simpler to accept null body than to force the caller to check them
		if (myMessageBody == null) {
			myMessageBody = new byte[0];
		}

		if (myMessageBody.length > 0xFFFF) {
			throw new IllegalArgumentException("Message data too long.");
		}

		// Types 0 to 8 and 100 are allowed. Negative values are not rejected here; the masks below
		// keep only their low 16 bits.
		if (messageType > 8 && messageType != 100) {
			throw new IllegalArgumentException("Message code out of range.");
		}

		data = new byte[myMessageBody.length + 4];

		// Length counts the body plus the two message type bytes
		// Message type uses 16 bits. This allows for values up to 65535
		len = myMessageBody.length + 2;
		data[0] = (byte) ((len >> 8) & 0xFF);
		data[1] = (byte) (len & 0xFF);

		data[2] = (byte) ((messageType >> 8) & 0xFF);
		data[3] = (byte) (messageType & 0xFF);

		if (myMessageBody.length > 0) {
			System.arraycopy(myMessageBody, 0, data, 4, myMessageBody.length);
		}

		return data;
	}

	private void validate() {
		int code;
		int version;
		if (this.data == null || this.data.length < 4) {
			throw new IllegalArgumentException("Message header too short");
		}

		// Calculate and compare the message length
		if ((((this.data[0]) & 0xFF) << 8) + (this.data[1] & 0xFF) > (this.data.length - 2)) {
			throw new IllegalArgumentException("Message body too short");
		} else if ((((this.data[0]) & 0xFF) << 8) + (this.data[1] & 0xFF) < (this.data.length - 2)) {
			throw new IllegalArgumentException("Message body too long");
		}

		// Calculate the message type.
		byte msb = this.data[2];
		byte lsb = this.data[3];
		code = ((msb & 0xFF) << 8) + ((lsb) & 0xFF);
		this.type = code;
		// Store the total length of the message
		this.totalLength = (((this.data[0]) & 0xFF) << 8) + (this.data[1] & 0xFF);
		this.bodyLength = totalLength - 2;

		if (isRequest) {
			switch (code) {
				case 2: 	// REQUEST SESSION KEY
					if (bodyLength < 256) {
						throw new IllegalArgumentException("Message body too short for Request Session Key command");
					}
					break;
				case 1: 	// PRESENCE
					if (bodyLength < 6) {
						throw new IllegalArgumentException("Message body too short for Presence command");
					}
					// The protocol version is held in the first two body bytes, data[4] and data[5].
					version = ((this.data[4] << 8) & 0xFF00) + (this.data[5] & 0xFF);
					if (version != 0) {
						throw new IllegalArgumentException("Unsupported protocol version " + version);
					}
					break;
				default:
					break;
			}
		} else {
			// Check length for responses
			switch (code) {
				case 2: 	// SESSION KEY
				case 3:
					if (bodyLength < 256) {
						throw new IllegalArgumentException("SessionKey response too short");
					}
					break;
				default:
					break;
			}
		}
	}

	// ------------------------- Presence message methods ------------------------

	/**
	 * Get the 4 bytes of the Device Public Key Hash
	 *
	 * @throws BtException
	 */
	private byte[] extractKeyHash() throws BtException {
		if (this.type != 1) {
			throw new BtException("This message type does not contain public key hash");
		}

		byte[] associatedDevicePublicKeyHash = new byte[4];
		// Reads body bytes 2 to 5. The Presence check guarantees at least 6 body bytes only for
		// messages built as requests.
		System.arraycopy(this.data, 6, associatedDevicePublicKeyHash, 0, 4);
		return associatedDevicePublicKeyHash;
	}

	public ProtocolMessage compareKeyHash(byte[] hash) throws BtException {
		byte[] hashStatusCode;
		try {
			byte[] extractedHash = extractKeyHash();
			// The response body is 0,0,0,2 when the hashes match and 0,0,0,1 when they differ or
			// the hash cannot be read.
			hashStatusCode = Arrays.equals(extractedHash, hash) ? new byte[]{0, 0, 0, 2}
					: new byte[]{0, 0, 0, 1};
		} catch (Exception e) {
			hashStatusCode = new byte[]{0, 0, 0, 1}; // ERROR: Bad Message Encoding
		}
		return new ProtocolMessage(ProtocolMessage.defaultRequestMode, 1, hashStatusCode);

	}

	// ------------------------- Session Key exchange message methods ------------------------
	public byte[] getData() {
		return this.data.clone();
	}

	/**
	 * Returns the first 256 body bytes if considerSha256Hash is set, otherwise the whole body.
	 *
	 * @throws BtException
	 */
	public byte[] getKeyModulus(boolean considerSha256Hash) throws BtException {
		if (this.type != 2) {
			throw new BtException("This message type does not contain public key modulus");
		}

		int lenOfHashInBytes = 256;
		byte hashedKey[] = new byte[lenOfHashInBytes];
		// Requires at least 256 body bytes. For responses of type 2 this holds, but for a type-2
		// message built as a response to another type it is not checked, and the copy can throw.
		System.arraycopy(data, 4, hashedKey, 0, lenOfHashInBytes);

		// The full body after the 4-byte header is copied whatever the flag is, so both arrays are
		// always built.
		byte modulus[] = new byte[this.data.length - 4];
		System.arraycopy(data, 4, modulus, 0, modulus.length);
		return considerSha256Hash ? hashedKey : modulus;

	}

	/**
	 * Return the type of this message.
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * Get the message body.
	 *
	 * @return Data as byte[]
	 */
	public byte[] getBody() {
		int len = this.getBodyLength();
		byte[] result = new byte[len];
		System.arraycopy(this.data, 4, result, 0, len);
		return result;
	}

	public int getBodyLength() {
		// A valid frame always has a totalLength of at least 2, because the header is 4 bytes, so
		// this value is never negative.
		return this.totalLength - 2;
	}

	/**
	 * Get the message header.
	 */
	public byte[] getHeader() {
		byte[] result = new byte[4];
		System.arraycopy(this.data, 0, result, 0, 4);
		return result;
	}

	public String toString() {
		return HexUtil.toHex(this.data);
	}
}
