package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

/**
 * HostApduService implementation that is a component of the nfc service. This
 * class passes the received command APDU's to the NFC service.
 */
@TargetApi(19)
public class HostApduServiceImpl extends HostApduService {

	private static HostApduServiceImpl instance = null;

	private static String tag = HostApduServiceImpl.class.getSimpleName();

	public static void setInstance(HostApduServiceImpl instance) {
		SdkLog.debug(tag, "setInstance ...");
		HostApduServiceImpl.instance = instance;
	}

	@Override
	public void onDeactivated(int reason) {
		SdkLog.info(tag, "onDeactivate reason code: " + reason);
	}

	/**
	 * Registers this responder, starts NfcService, and hands the APDU over. Returning null means
	 * the response is sent later through sendResponseApdu.
	 */
	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		setInstance(this);

		Intent intent = new Intent(this, NfcService.class);
		ComponentName service = startService(intent);

		// If the service cannot start, or its instance is not set yet, the APDU is dropped and the
		// reader gets no response.
		if (service == null) {
			SdkLog.error(tag, "Unable to start nfc service");
			return null;
		}

		if (NfcService.getInstance() == null) {
			SdkLog.error(tag, "Null nfc service instance");
			return null;
		}

		NfcService.getInstance().setIncomingApdu(commandApdu, this);

		// don't respond yet, we'll do that asynchronously
		return null;
	}

}
