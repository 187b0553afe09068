/*
 * Runs an enrollment status fetch and passes each step result or error on to a LoginListener,
 * toggling its loading state: startAuthentication sets it true, and each onResult or onError sets
 * it false. Step 3 marks the passcode reset as done and step 4 stores a token; both are read
 * through getters after the callback.
 */
package com.lanrilor.login.ui.presenter;

import android.content.Context;
import android.util.Pair;

import com.lanrilor.login.ui.activity.LoginListener;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

import java.lang.ref.WeakReference;

public class AuthenticationPresenter extends SDKAuthBasePresenter implements SdkContextOperations.ResultCallback
{
    private static final String TAG = "SDKAuthenticationPresen";
    /**
     * Held weakly so the presenter does not keep the listener alive; once the listener is
     * collected, callbacks reach nothing and startAuthentication skips the fetch.
     */
    private WeakReference<LoginListener> viewRef;
    private boolean isCompleted = false;
    private String token;

    public AuthenticationPresenter(Context appContext, LoginListener view)
    {
        super(appContext);
        this.viewRef = new WeakReference<LoginListener>(view);
    }

    @Override
    public void onResult(final int stepType, final Object stepData)
    {
        // stepData must be a Pair whose first element is an Integer, or the casts throw
        // ClassCastException; stepType is not read.
        Pair pair = (Pair) stepData;
        int stepIndicator = (Integer) pair.first;
        switch (stepIndicator)
        {
            case 3:
                isCompleted = true;
                break;
            case 4:
                token = (String) pair.second;
        }

        updateView(stepIndicator);
    }

    @Override
    public void onError(LanriLorSDKException exception)
    {
        LoginListener listener = viewRef.get();
        if (listener != null)
        {
            listener.onLoginFinished(false);
            listener.onAuthenticationError(exception);
        }
    }

    private void updateView(int step)
    {
        LoginListener listener = viewRef.get();
        if (listener != null)
        {
            listener.onStepChanged(step);
            listener.onLoginFinished(false);
        }
    }

    public void startAuthentication()
    {
        LoginListener view = viewRef.get();
        if (view != null)
        {
            view.onLoginFinished(true);
            SdkContextOperations operations = new SdkContextOperations();
            operations.fetchEnrollmentStatus(1, this);
        }
    }

    public String getToken()
    {
        return token;
    }

    public boolean isLocked()
    {
        return getSdkDataModel().isLocked();
    }

    public boolean isPasscodeReset()
    {
        return isCompleted;
    }
}
