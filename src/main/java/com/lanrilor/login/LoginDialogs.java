package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.fragments.ErrorInfoDialogFragment;
import com.lanrilor.login.ui.fragments.MessageDialogFragment;
import com.lanrilor.login.ui.view.LockListener;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

@SuppressWarnings("unused")
public class LoginDialogs
{
    /**
     * Not read anywhere in this class.
     */
    private static final String TAG = "l";
    public static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    public static final String ERROR_DIALOG_TAG = "error_dialog";
    public static final String ERROR_DIALOG_CUSTOM_LISTENERS_TAG = "error_dialog_with_custom_listeners";
    public static final String ERROR_INFO_DIALOG_TAG = "error_info_dialog";

    /**
     * Check if the phone has a camera and supports landscape mode
     * @return true, if the device does have camera and support landscape mode, false otherwise
     */
    public static boolean supportsCameraAndLandscape(Context context)
    {
        PackageManager PM = context.getPackageManager();
        return PM.hasSystemFeature(PackageManager.FEATURE_CAMERA) && PM.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE);
    }

    /**
     * Show clear data dialog.
     *
     * @param reasonCode reason code to clear data
     */
    public static void showClearDataDialog(ClearReasonCode reasonCode, Activity activity)
    {
        // A two-step flow: the first button opens a second confirmation dialog rather than wiping
        // at once. Because the dialog is not cancelable, back or outside taps cannot close it, so
        // a button is the only way out.
        showErrorDialogWithListeners(activity.getString(R.string.awsdk_sign_in_error_title), activity.getString(R.string.awsdk_sign_in_error_message), activity,
            (dialogInterface, i) -> showAppWipeDialog(activity, reasonCode), activity.getString(R.string.awsdk_clear_data), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                // Runs after the dialog is dismissed, on the same activity.
                ActivityCompat.finishAffinity(activity);
            }, activity.getString(R.string.awsdk_dismiss), false);
    }

    /**
     * Confirmation step of the clear-data flow. Confirm starts the wipe; Dismiss closes the dialog
     * and finishes the activity.
     */
    private static void showAppWipeDialog(Activity activity, ClearReasonCode reasonCode)
    {
        showErrorDialogWithListeners(activity.getString(R.string.awsdk_clear_app_data), activity.getString(R.string.awsdk_clear_app_data_confirmation), activity,
            (dialogInterface, i) -> new UnEnrollHandler(activity.getApplicationContext(), new SDKDataModelImpl(), new SdkContextOperations.ResultCallback() {
                @Override
                public void onError(LanriLorSDKException ex)
                {
                    LanriLorLog.info("SDKClearApp", "Fail in App Wipe");
                }

                @Override
                public void onResult(int status, Object data)
                {
                    LanriLorLog.info("SDKClearApp", "Success in App Wipe");
                }
            }, reasonCode, true).wipe(), activity.getString(R.string.awsdk_confirm), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                activity.finish();
            }, activity.getString(R.string.awsdk_dismiss), false);
    }

    /**
     * Hides keyboard if it is shown.
     */
    public static void hideKeyboard(Activity activity)
    {
        // A null activity is a no-op, so callers need not check first.
        if(activity == null)
        {
            return;
        }

        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     *  Keep the soft keyboard visible
     */
    public static void keepSoftInputVisible(Activity activity) {
        // A null activity is a no-op.
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Show non-cancelable dialog with fixed title on the screen
     *
     * @param message                      - Message to show
     * @param isEnterpriseReset            - Flag passed to the dialog
     * @param finishActivityOnOkButtonTapped - Flag passed to the dialog
     */
    public static void showNonCancelableLoginError(String message, boolean isEnterpriseReset, Activity activity, LockListener dialogListener, boolean finishActivityOnOkButtonTapped)
    {
        // Every show method here casts the activity to FragmentActivity, so a plain Activity
        // throws ClassCastException.
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment(activity.getString(R.string.awsdk_login_error), message, isEnterpriseReset, finishActivityOnOkButtonTapped);
        messageDialogFragment.setDialogListener(dialogListener);
        // Only the dialog's own buttons can close it; back and outside taps are ignored.
        messageDialogFragment.setCancelable(false);
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Show error info dialog.
     *
     * @param title   error title
     * @param message error message
     */
    public static void showErrorInfoDialog(String title, String message, Activity activity)
    {
        // Uses its own tag, so this dialog can be found apart from the other error dialogs.
        ErrorInfoDialogFragment messageDialogFragment = new ErrorInfoDialogFragment(title, message);
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_INFO_DIALOG_TAG);
    }

    /**
     * Show error/info dialog using provided text and two buttons.
     *
     * @param title          error title
     * @param message        error message
     * @param positiveLabel  text for button 1
     * @param negativeLabel  text for button 2
     * @param onOkClickListener instance of onClickListener for button 1.
     * @param cancelable     whether the dialog can be cancelled.
     */
    public static void showErrorDialogWithListeners(String title, String message, Activity activity, DialogInterface.OnClickListener onOkClickListener, String positiveLabel, DialogInterface.OnClickListener onCancelClickListener, String negativeLabel, boolean cancelable)
    {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment(title, message, onOkClickListener, positiveLabel, onCancelClickListener, negativeLabel);
        messageDialogFragment.setCancelable(cancelable);
        // This tag differs from ERROR_DIALOG_TAG, so the two-button dialog can be found separately
        // from the single-listener error dialogs.
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_DIALOG_CUSTOM_LISTENERS_TAG);
    }

    /**
     * Show error/info dialog using provided text.
     *
     * @param title          error title
     * @param message        error message
     * @param onOkClickLister instance of onClickListener passed to the dialog.
     * @param cancelable     whether the dialog can be cancelled.
     */
    public static void showErrorDialogWithListener(String title, String message, Activity activity, DialogInterface.OnClickListener onOkClickLister, boolean cancelable)
    {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment(title, message, onOkClickLister);
        messageDialogFragment.setCancelable(cancelable);
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Show login error dialog using the provided text
     *
     * @param message           - The error message
     * @param isEnterpriseReset - Flag passed to the dialog
     */
    public static void showLoginError(String message, boolean isEnterpriseReset, Activity activity)
    {
        // Cancelability is left at the fragment's default here, unlike
        // showNonCancelableLoginError.
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment(activity.getString(R.string.awsdk_login_error), message, isEnterpriseReset);
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Show login error dialog using provided text with a listener for the dialog.
     *
     * @param message           - The error message
     * @param isEnterpriseReset - Flag passed to the dialog
     * @param dialogListener    - The listener set on the dialog
     */
    public static void showLoginErrorWithCallback(String message, boolean isEnterpriseReset, Activity activity, LockListener dialogListener)
    {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment(activity.getString(R.string.awsdk_login_error), message, isEnterpriseReset);
        messageDialogFragment.setDialogListener(dialogListener);
        messageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }
}
