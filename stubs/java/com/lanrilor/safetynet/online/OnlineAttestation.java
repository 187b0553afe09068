/*
 * Stand-in for the online device attestation client (a Google Play service reached with the
 * app's API key), which can't be had off a device. attest() reaches no attestation service: it
 * answers the handler at once with RESULT_UNAVAILABLE and reports no compromise code, so the
 * compromise check goes on with its other checks.
 */
package com.lanrilor.safetynet.online;

import android.content.Context;

public class OnlineAttestation {

    /** Result code given when no attestation service could be reached. */
    public static final int RESULT_UNAVAILABLE = -1;

    public interface CompromiseStatusHandler {
        void onAttestationResult(int result);

        void onCompromised(int code);
    }

    private final CompromiseStatusHandler handler;

    public OnlineAttestation(Context context, String postfix, byte[] appSignature, CompromiseStatusHandler handler) {
        this.handler = handler;
    }

    public void attest(String apiKey) {
        handler.onAttestationResult(RESULT_UNAVAILABLE);
    }
}
