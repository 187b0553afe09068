package com.bradaria.pivd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.bradaria.pivd.R;
import com.bradaria.pivd.task.PivdManagedConfig;

import java.lang.ref.WeakReference;

/**
 * A Fragment which offers users the ability to enter their activation information through scanning with a QR code.
 */
public class MideriaActivationFragment extends Fragment {

	private void onQrClicked(View view) {
		// The listener is held weakly; a collected host makes get() return null and this throws.
		listenerRef.get().onQrRequested();
	}

	public interface MideriaActivationListener {
		/**
		 * Called when the user has signaled that they would like to scan a barcode.
		 */
		void onQrRequested();
	}

	private WeakReference<MideriaActivationListener> listenerRef;

	public static MideriaActivationFragment newInstance() {
		return new MideriaActivationFragment();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		// The host context must implement MideriaActivationListener or this cast throws
		// ClassCastException on attach.
		listenerRef = new WeakReference<>((MideriaActivationListener) context);
		super.onAttach(context);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mideria_activate_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView textView = view.findViewById(R.id.mideria_server_qr);
		AppCompatButton qrButton = view.findViewById(R.id.mideria_qr);

		// The instruction text comes from managed configuration; the QR button is the only way to
		// proceed.
		textView.setText(PivdManagedConfig.getPivdInstructions(getActivity()));
		qrButton.setOnClickListener(MideriaActivationFragment.this::onQrClicked);
	}
}
