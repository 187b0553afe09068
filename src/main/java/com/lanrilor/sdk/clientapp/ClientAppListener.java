/*
 * Callbacks that receive the Bundle of sent or received app info.
 */
package com.lanrilor.sdk.clientapp;

import android.os.Bundle;

public interface ClientAppListener
{
    void onAppInfoSent(Bundle bundle);

    void onAppInfoReceived(Bundle bundle);
}
