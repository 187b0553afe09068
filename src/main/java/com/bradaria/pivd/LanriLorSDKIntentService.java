package com.bradaria.pivd;

import com.lanrilor.sdk.LanriLorSDKBaseIntentService;

/**
 * The app's ${applicationId}.LanriLorSDKIntentService, the name LanriLorSDKServiceIntentHelper
 * starts (package name plus LanriLorSDKConstants.INTENT_SERVICE_SUFFIX) to clear the app's data.
 */
public class LanriLorSDKIntentService extends LanriLorSDKBaseIntentService {
}
