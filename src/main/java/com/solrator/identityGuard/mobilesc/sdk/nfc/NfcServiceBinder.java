/*
 * Binder that forwards each API call to the static NfcService instance, which is set in the
 * service's onCreate. Calls made before onCreate has run throw a NullPointerException.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.os.Binder;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

public class NfcServiceBinder extends Binder implements NfcServiceApi {

	@Override
	public void addListener(NfcServiceListener listener) {
		NfcService.getInstance().addListener(listener);
	}

	@Override
	public SmartCredential getCurrentIdentity() {
		// May load the auto-connect credential from preferences when none is set.
		return NfcService.getInstance().getCurrentCredential();
	}

	@Override
	public void removeListener(NfcServiceListener listener) {
		NfcService.getInstance().removeListener(listener);
	}

	@Override
	public void setCurrentIdentity(SmartCredential credential) {
		// A null credential is only logged and leaves the current one unchanged.
		NfcService.getInstance().setCurrentCredential(credential);

	}

	@Override
	public void setDebugNotification(boolean enabled) {
		NfcService.getInstance().setDebugNotifications(enabled);
	}

	@Override
	public void setEnabled(boolean enabled) {
		NfcService.getInstance().setEnabled(enabled);
	}

}
