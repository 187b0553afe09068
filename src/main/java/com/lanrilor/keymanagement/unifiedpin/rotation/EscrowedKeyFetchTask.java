/*
 * Runs as a queued task that recovers the escrowed key. It takes the application context of the
 * first Context argument, which must implement UnifiedPinComponent, and asks its escrow manager
 * for the escrowed key using the config given at construction. It Base64-decodes that text and has
 * the token key manager unwrap the bytes. The unwrapped key is the result; every failure path
 * returns null, and two of them log first.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.util.LanriLorLog;

import app.queue.QueueTask;

@Deprecated
public class EscrowedKeyFetchTask extends QueueTask<Context, Integer, byte[]> {

    private static final String TAG = "PBEChannelToken";

    private final UnifiedPinConfig config;

    public EscrowedKeyFetchTask(String name, UnifiedPinConfig config) {
        super(name);
        this.config = config;
    }

    @Override
    protected byte[] doInBackground(Context... params) {
        byte[] result = null;
        // With no Context argument nothing is fetched and the result stays null.
        if(params != null && params.length != 0) {
            Context escrowRequestParams = params[0].getApplicationContext();
            UnifiedPinComponent component = (UnifiedPinComponent) escrowRequestParams;
            EscrowKeyManager escrowManager = component.getEscrowManager();
            TokenKeyManager keyManager = component.getKeyManager();
            if(PreferenceManager.getDefaultSharedPreferences(escrowRequestParams) != null) {
                String escrowKey = escrowManager.fetchEscrowKey(escrowRequestParams, this.config);
                if (!TextUtils.isEmpty(escrowKey)) {
                    // The escrowed key comes back as Base64 text, so it is decoded with the
                    // default flags before being unwrapped.
                    byte[] bytesToDecrypt = Base64.decode(escrowKey, Base64.DEFAULT);
                    result = keyManager.unwrapKey(bytesToDecrypt);
                } else {
                    LanriLorLog.error(TAG, "unable to fetch the escrowed key");
                }
            } else {
                LanriLorLog.error(TAG, "unable to fetch key");
            }
        }

        return result;
    }

}
