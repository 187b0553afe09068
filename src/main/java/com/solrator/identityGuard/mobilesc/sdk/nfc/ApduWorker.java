/*
 * Runnable that runs the NFC service's APDU processing loop on its thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * APDU handler task service.
 */
class ApduWorker implements Runnable {

	final NfcService service;

	ApduWorker(NfcService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.processApdu();
	}
}
