package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Container class used to map between the Incoming Apdu and the HostApduService
 * used to respond.
 */
class PendingApdu {
	/**
	 * Pairs an APDU with the HCE service instance that must send its response.
	 */
	final HostApduServiceImpl responder;
	final byte[] apdu;

	PendingApdu(HostApduServiceImpl responder, byte[] apdu) {
		this.responder = responder;
		this.apdu = apdu;
	}
}
