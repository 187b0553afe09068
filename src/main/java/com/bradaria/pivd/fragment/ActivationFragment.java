/*
 * Runs the credential activation screen for one of two flows, picked by the "is_lanrilor"
 * argument, which sets the layout, the user-flow names and the error strings. The add-certificate
 * button starts a user flow and then either opens the token dialog or calls fetchCertificate.
 * fetchCertificate runs XtecCertificateFetchTask behind a progress dialog; its callback either
 * shows a server-failure dialog or calls the host activity's ActivationListener. isLanriLor is set
 * in onCreateView and read by the click handler and callbacks, so those depend on the view having
 * been created.
 */
package com.bradaria.pivd.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.crittercism.app.Crittercism;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.dialog.TokenInputDialog;
import com.bradaria.pivd.task.PivdManagedConfig;
import com.bradaria.pivd.task.XtecCertificateFetchTask;

import java.lang.ref.WeakReference;

/**
 * Shows the activation screen for either the WS1 UEM or the XTec flow, chosen by the "is_lanrilor"
 * argument, and reports a finished activation to the hosting activity.
 */
public class ActivationFragment extends Fragment {

    private static final String TAG = "XtecAWActivationFragment";
    /**
     * Holds the host activity without keeping it reachable; it is set in onAttach and read only in
     * the fetch success callback.
     */
    private WeakReference<ActivationListener> listenerRef;
    /**
     * Stays false until onCreateView reads the argument; after that it picks strings, layouts and
     * flow names everywhere in this class.
     */
    private boolean isLanriLor;

    public interface ActivationListener {
        void onActivationComplete();
    }

    /**
     * The fragment has no arguments, so the WS1 UEM flow is used only if a caller supplies
     * "is_lanrilor" through setArguments.
     */
    public static ActivationFragment newInstance() {
        return new ActivationFragment();
    }

    /**
     * getActivity() must be non-null, so this is only valid while the fragment is attached; the
     * dialog is added under the tag "TokenFrag".
     */
    private void showTokenDialog() {
        Crittercism.leaveBreadcrumb(isLanriLor ? "Activate_Credential_BradaRia" : "Activate_Credential_Xtec - requesting token");
        TokenInputDialog.newInstance().show(getActivity().getSupportFragmentManager(), "TokenFrag");
    }

    /**
     * Fails the same user flow name that the button click began, then shows the failure strings
     * for the current flow.
     */
    private void showFetchError() {
        Crittercism.leaveBreadcrumb(isLanriLor ? "Activate_Credential_BradaRia" : "Activate_Credential_Xtec - Error fetching certificate");

        if (!isLanriLor) {
            Crittercism.failUserFlow("Activate_Credential_Xtec");
            showErrorDialog(getString(R.string.xtec_server_failure_title), getString(R.string.xtec_server_failure_message));
        } else {
            Crittercism.failUserFlow("Activate_Credential_BradaRia");
            showErrorDialog(getString(R.string.lanrilor_server_failure_title), getString(R.string.lanrilor_server_failure_message));
        }
    }

    /**
     * The OK button only dismisses; no other action follows the error.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Returns the dialog without showing it; the caller shows it and the fetch callback dismisses
     * it.
     */
    private ProgressDialog createProgressDialog(String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    public void fetchCertificate() {
        // When the SDK state is IDLE nothing happens: no progress dialog, no error and no listener
        // call.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            // Declared final so both anonymous callbacks below can dismiss it.
            final ProgressDialog progressDialog = createProgressDialog(getString(R.string.fetch_cert), getString(R.string.cert_fetch_wait));
            progressDialog.show();

            XtecCertificateFetchTask fetchTask = new XtecCertificateFetchTask("FetchTask");
            // The task receives the application context; the callback chooses between completion
            // and the error dialog.
            fetchTask.execute(new Context[]{getActivity().getApplicationContext()}).addListener(new app.queue.TaskCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // isShowing guards against dismissing a dialog that has already closed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // false means the task finished without credentials; true is the only path
                    // that reports activation to the listener.
                    if (!result) {
                        LanriLorLog.error(TAG, "Error while fetching credentials.");
                        showFetchError();
                    } else {
                        // If the activity has been collected, get() returns null and the call is
                        // skipped.
                        ActivationListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onActivationComplete();
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A thrown failure is handled like a false result: dismiss, log, then the same
                    // error dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    LanriLorLog.error(TAG, "Exception while fetching credentials. " + e);
                    showFetchError();
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The cast throws ClassCastException when the host activity does not implement
        // ActivationListener, so attaching fails. It runs before super.onAttach.
        listenerRef = new WeakReference<>((ActivationListener) context);
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() may be null, as newInstance sets no bundle; the XTec flow is then used.
        Bundle args = getArguments();
        isLanriLor = args != null && args.getBoolean("is_lanrilor", false);

        // Both layouts are inflated without attaching to the container; the fragment manager adds
        // the view.
        return inflater.inflate(isLanriLor ? R.layout.lanrilor_activation_fragment :
                R.layout.xtec_activation_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same two ids are looked up whatever layout was chosen, so both layouts need to
        // contain btn_add_cert_xtec and aw_xtec_provider_srv_address.
        AppCompatButton addCert = (AppCompatButton)view.findViewById(R.id.btn_add_cert_xtec);
        TextView pivdInstructionsTextView = (TextView)view.findViewById(R.id.aw_xtec_provider_srv_address);
        // The instruction text comes from the managed configuration in both flows.
        pivdInstructionsTextView.setText(PivdManagedConfig.getPivdInstructions(view.getContext()));

        addCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showFetchError fails this same flow name, so the begin and fail labels have to
                // stay matched.
                Crittercism.beginUserFlow(isLanriLor ? "Activate_Credential_BradaRia" : "Activate_Credential_Xtec");
                LanriLorLog.info(TAG, "Starting credential activation for: " + (isLanriLor ? "WS1 UEM" : "XTec"));

                // WS1 UEM with an OTP configured asks the user for the token first.
                if (isLanriLor && PivdManagedConfig.isOtpConfigured())
                    showTokenDialog();
                else
                    fetchCertificate();
            }
        });
    }
}
