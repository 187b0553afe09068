package com.mideria.mcm;

import android.content.Context;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;

/**
 * The texts the host application shows for a workflow, chosen by the workflow's state: titles,
 * the completion caption and the message of a server error.
 */
final class AppLifecycleDelegate {

    private AppLifecycleDelegate() {
    }

    private static Context context() {
        return HostThreadWrapper.getInstance().getContext();
    }

    static String getStringForState(WorkflowState state, int defaultResId) {
        Context context = context();
        return context != null ? context.getString(defaultResId) : "";
    }

    static String getWorkflowTitle(WorkflowState state, int defaultResId) {
        return getStringForState(state, defaultResId);
    }

    /**
     * The caption of the completion screen: the provisioned identity's temporary id when the
     * engine reports one, else the translated "complete" text of the workflow.
     */
    static String getCompletionCaption(WorkflowState state, String tempId, HostThread.Mode mode) {
        if (tempId != null && !tempId.isEmpty()) {
            return tempId;
        }
        HostThread hostThread = HostThreadWrapper.getInstance().getThread();
        int resId = state == WorkflowState.ePinUnblock || state == WorkflowState.eRemotePinUnlock
                ? R.string.pin_unlock_complete : R.string.provision_complete;
        return TranslateHelper.translateWithDefault(hostThread, "891350", resId);
    }

    /**
     * A message for a server error that the host shows instead of the translated error code;
     * null leaves the error code's text.
     */
    static String getRemoteErrorMessage(WorkflowState state, String operation, String exceptionMessage, String errorCode) {
        return null;
    }
}
