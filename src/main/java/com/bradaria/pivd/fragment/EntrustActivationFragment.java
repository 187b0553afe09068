/*
 * Collects the four activation fields (name, provider address, registration password and smart
 * credential id) and hands them to the host's EntrustActivationListener once all are filled.
 * Values come from typing, where Go or Done on any field submits, or from launch URL parameters
 * through populateFields, which fills the fields and submits. The QR button only asks the host to
 * start a scan. onAttach requires the host to implement the listener.
 */
package com.bradaria.pivd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.crittercism.app.Crittercism;
import com.solrator.identityGuard.mobilesc.sdk.ActivationLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.LaunchUrlParams;
import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.EntrustActivationActivity;
import com.bradaria.pivd.task.PivdManagedConfig;

import java.lang.ref.WeakReference;

/**
 * A Fragment which offers users the ability to enter their activation information directly
 * or through scanning with a QR code.
 */
public class EntrustActivationFragment extends Fragment {

	/**
	 * Interface to be triggered to set triggers when an action is performed in the
	 * {@link EntrustActivationFragment}
	 */
	public interface EntrustActivationListener {

		/**
		 * Called when the activation information is submitted.
		 */
		void onActivationSubmitted(String name, String password, String smartCredId, String url);

		/**
		 * Called when the user has signaled that they would like to scan a barcode.
		 */
		void onQrRequested();
	}

	private EditText nameField;
	private EditText providerAddressField;
	private EditText registrationPasswordField;
	private EditText smartCredentialIdField;
	private AppCompatButton activateButton;
	private WeakReference<EntrustActivationListener> listenerRef;

	/**
	 * Submits only when all four fields are non-empty; otherwise it returns silently with the
	 * fields unchanged. The listener receives the password before the credential id and gets the
	 * provider address last as its url argument.
	 */
	private void submitActivation() {
		String name = nameField.getText().toString();
		String providerAddress = providerAddressField.getText().toString();
		String regPassword = registrationPasswordField.getText().toString();
		String smartCredId = smartCredentialIdField.getText().toString();
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(regPassword) && !TextUtils.isEmpty(providerAddress)
				&& !TextUtils.isEmpty(smartCredId)) {
			listenerRef.get().onActivationSubmitted(name, regPassword, smartCredId, providerAddress);
		}
	}

	public static EntrustActivationFragment newInstance() {
		return new EntrustActivationFragment();
	}

	@Override
	public void onAttach(@org.jetbrains.annotations.NotNull Context context) {
		// The cast throws ClassCastException if the host does not implement
		// EntrustActivationListener.
		listenerRef = new WeakReference<>((EntrustActivationListener) context);
		super.onAttach(context);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.entrust_activate_fragment, container, false);
	}

	@Override
	public void onViewCreated(@org.jetbrains.annotations.NotNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((EntrustActivationActivity) getActivity()).getSupportActionBar().setTitle("");
		TextView serverQr = view.findViewById(R.id.entrust_server_qr);
		nameField = view.findViewById(R.id.etName);
		providerAddressField = view.findViewById(R.id.etProviderAddr);
		registrationPasswordField = view.findViewById(R.id.etRegPasssword);
		smartCredentialIdField = view.findViewById(R.id.etSmartCred);
		activateButton = view.findViewById(R.id.entrust_qr);

		serverQr.setText(PivdManagedConfig.getPivdInstructions(getActivity()));
		smartCredentialIdField.setImeActionLabel("Go", 6);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks the host to start a QR scan; nothing is read from the fields here.
				listenerRef.get().onQrRequested();
			}
		});

		// One listener is shared by all four fields. Go or Done begins the analytics user flow,
		// submits and returns true to consume the event; other actions return false so the default
		// handling continues.
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_DONE) {
					Crittercism.beginUserFlow("Activate_Credential_Entrust");
					submitActivation();
					return true;
				}
				return false;
			}
		};
		nameField.setOnEditorActionListener(editorListener);
		registrationPasswordField.setOnEditorActionListener(editorListener);
		smartCredentialIdField.setOnEditorActionListener(editorListener);
		providerAddressField.setOnEditorActionListener(editorListener);
	}

	/**
	 * Acts only on ActivationLaunchUrlParams; other types and null fail instanceof and are
	 * ignored. It must run after onViewCreated, where the fields are assigned. If any value is
	 * empty, submission is skipped and the filled fields stay for the user to complete.
	 */
	public void populateFields(LaunchUrlParams params) {
		if (params instanceof ActivationLaunchUrlParams) {
			ActivationLaunchUrlParams activationParams = (ActivationLaunchUrlParams) params;
			nameField.setText(activationParams.getName());
			providerAddressField.setText(activationParams.getRegistrationUrl());
			smartCredentialIdField.setText(activationParams.getSmartCredentialId());
			registrationPasswordField.setText(activationParams.getRegistrationPassword());
			// Unlike the editor path, this submit does not begin the analytics user flow.
			submitActivation();
		}
	}
}
