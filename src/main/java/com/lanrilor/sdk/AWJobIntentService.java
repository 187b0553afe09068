package com.lanrilor.sdk;

import androidx.core.app.JobIntentService;

/**
 * Base of the SDK's job intent services; work is queued with
 * {@link LanriLorSDKBaseIntentService#enqueueServiceWork} and runs in onHandleWork.
 */
public abstract class AWJobIntentService extends JobIntentService {
}
