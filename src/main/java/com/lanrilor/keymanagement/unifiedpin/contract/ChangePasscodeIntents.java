package com.lanrilor.keymanagement.unifiedpin.contract;

import com.lanrilor.sdk.p2p.P2PChannel;

/**
 * Contract for the channel related to changing a passcode.
 */
public interface ChangePasscodeIntents extends P2PChannel {

    /**
     * Action string that identifies passcode change messages on this channel.
     */
    String CHANGE_PASSCODE_ACTION = "unifiedpin_change_passcode";

}
