package com.lanrilor.sdk.p2p;

import android.content.Context;

/**
 * A simple class which allows other classes to get an appropriate P2P timeout
 * strategy.
 */
public class P2PTimeoutPolicyProvider {

    /**
     * The singleton instance of P2P Timeout Policy
     */
    private static P2PTimeoutPolicy instance;

    /**
     * A synchronized method which returns the right {@link P2PTimeoutPolicy} type for
     * this deployment.
     *
     * @return the right P2P timeout policy for this application.
     */
    public synchronized static P2PTimeoutPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultP2PTimeoutPolicy(context);
        }
        return instance;
    }

    /**
     * This changes the active instance of the P2P Timeout Policy object
     *
     * @param newInstance the new instance of P2P Timeout Policy
     */
    public static void setInstance(P2PTimeoutPolicy newInstance) {
        instance = newInstance;
    }


}
