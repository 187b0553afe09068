package com.lanrilor.sdk.context.awsdkcontext;

import com.vmware.ws1.wha.ui.BlockUI;

public final class UiFactory {

    // No block UI is created here; callers always receive null.
    public static BlockUI createUi(SdkContextOperations.BlockUiProvider uiProvider) {
        return null;
    }
}
