/*
 * Declares what a screen implements to report progress, current step, attempts, messages,
 * timeouts, error codes and mode, and to restore saved state.
 */
package com.lanrilor.login.ui.view;

import android.os.Bundle;

public interface ProgressView extends BaseView
{

    void onProgress(int totalSteps, int completed);

    void restoreState(Bundle savedInstances);

	void setStep(int step, boolean changed);

    void showKeyboard();

    void setAttempts(int attempts);

    void showMessage(String messageString);

    void onTimeout(long timeout, String message);

    void showErrorCode(int errorCode);

    void setMode(int mode);

    /**
     * Interface fields are implicitly public static final, so these step codes are shared
     * constants.
     */
    int STEP_CREATE = 1;
    int STEP_CONFIRM = 2;
}
