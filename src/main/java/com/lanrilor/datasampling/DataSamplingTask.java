/*
 * Runs one sampling pass, having the factory-built sampler mark stale records as pending. Failures
 * are caught and only logged, so nothing is thrown to the thread running it.
 */
package com.lanrilor.datasampling;

import android.content.Context;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.util.LanriLorLog;

public class DataSamplingTask implements Runnable {
    Context context;
    CipherStore cryptoContext;

    public DataSamplingTask(Context context, CipherStore cryptoContext) {
        this.context = context;
        this.cryptoContext = cryptoContext;
    }

    @Override
    public void run() {
        String errorMessage = "Exception in getting App Data Sampler";
        try {
            DataSamplerFactory.createSampler(context, cryptoContext).markStaleRecordsPending(context);
            // Returning here skips the warning below, so only a failed pass is logged.
            return;
        } catch (IllegalStateException e) {
            errorMessage = "Not a known network connection type";
        } catch (Exception e) {
            errorMessage = errorMessage + ": " + e;
        }
        LanriLorLog.warn(errorMessage);
    }

}
