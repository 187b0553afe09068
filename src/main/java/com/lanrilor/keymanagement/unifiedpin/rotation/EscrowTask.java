/*
 * Runs a single escrow upload on a queue. doInBackground takes the first EscrowParams, finds the
 * escrow manager through the application context and sends the escrow key with the params' config
 * when the passcode is not yet escrowed. Params beyond the first are ignored.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.sdk.context.SDKContextHolder;

import app.queue.QueueTask;

public class EscrowTask extends QueueTask<EscrowTask.EscrowParams, Integer, DefaultEscrowKeyManager.Result> {

    public EscrowTask(String name) {
        super(name);
    }

    @Override
    protected DefaultEscrowKeyManager.Result doInBackground(EscrowParams... params) {
        // SUCCESS is the default, so a call that finds the passcode already escrowed, or no
        // console preferences, still reports SUCCESS without sending anything; only missing params
        // give FAILURE.
        DefaultEscrowKeyManager.Result result = DefaultEscrowKeyManager.Result.SUCCESS;
        if (params == null || params.length == 0) {
            result = DefaultEscrowKeyManager.Result.FAILURE;
        } else {
            EscrowParams param = params[0];
            Context context = param.context.getApplicationContext();
            // The application object must implement UnifiedPinComponent and the SDK holder must
            // hold a KeyChainSDKContext, or these casts throw ClassCastException.
            UnifiedPinComponent component = (UnifiedPinComponent) context;
            EscrowKeyManager escrowManager = component.getEscrowManager();
            SharedPreferences preferences = ((KeyChainSDKContext)SDKContextHolder.getInstance()).getConsolePreferences();
            if (preferences != null && !escrowManager.isPasscodeEscrowed()) {
                result = escrowManager.sendEscrowKey(context, param.config);
            }
        }
        return result;
    }

    public static class EscrowParams {
        private final Context context;
        private final UnifiedPinConfig config;
        public EscrowParams(Context context, UnifiedPinConfig config) {
            this.context = context;
            this.config = config;
        }
    }
}
