package com.bradaria.pivd.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lanrilor.login.ui.fragments.MessageDialogFragment;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.DeviceListActivity;
import com.bradaria.pivd.auth.BluetoothServiceHelper;

/**
 * Fragment for displaying settings for a BT device
 */
public class DeviceSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
	private static final String TAG = "DeviceFragment";
	private static final String ARG_DEVICE_NAME = "deviceName";
	private static final String KEY_AUTO_CONNECT = "pref_automatically_connect";
	private static final String KEY_FORGET_DEVICE = "pref_forget_device";
	public static final String AUTO_CONNECT_DEVICE_KEY = "autoConnectDevice";
	private String deviceName;
	private Preference forgetPref;
	private SwitchPreferenceCompat autoConnectPref;
	private SharedPreferences prefs;
	private String storedAutoConnectDevice;
	private BluetoothServiceInterface bluetoothService;

	/**
	 * User confirmed auto connect enabled
	 */
	private void onAutoConnectConfirmed(DialogInterface dialogInterface, int which) {
		if (bluetoothService != null) {
			// The service may be unavailable; the preference is still stored so the switch reads
			// as checked next time.
			bluetoothService.setAutoConnectEnabled(true);
		}
		//when auto connect is enabled, store device name; it is used to
		//initialize the preference state.
		prefs.edit().putString(AUTO_CONNECT_DEVICE_KEY, deviceName).commit();
	}

	/**
	 * User declined auto connect enabled
	 */
	private void onAutoConnectDeclined(DialogInterface dialogInterface, int which) {
		// reset pref
		autoConnectPref.setChecked(false);
		// Unchecking the switch first means the stored value and the UI agree when the dialog is
		// declined.
		dialogInterface.dismiss();
	}

	public static Fragment newInstance(String deviceName) {
		Fragment fragment = new DeviceSettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DEVICE_NAME, deviceName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Method to launch auto connect dialog for user message and response
	 *
	 * @param context
	 */
	private void showAutoConnectDialog(Context context) {
		String title = context.getString(R.string.bluetooth_automatically_connect);
		String message = context.getString(R.string.bluetooth_default_login_msg);
		String ok = context.getString(R.string.ok);
		String cancel = context.getString(R.string.cancel);
		DialogInterface.OnClickListener okClickListener = (dialogInterface, which) -> onAutoConnectConfirmed(dialogInterface, which);
		DialogInterface.OnClickListener cancelListener = (dialogInterface, which) -> onAutoConnectDeclined(dialogInterface, which);
		// Cancelling the dialog by touching outside or pressing back would not call cancelListener,
		// so the dialog is not cancelable and the switch cannot stay checked without a stored device.
		DialogFragment confirmationDialogFragment = new MessageDialogFragment(title, message, okClickListener, ok, cancelListener, cancel);
		confirmationDialogFragment.setCancelable(false);
		confirmationDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.device_preference);
		// Defaults to "" so the equals call below never sees a null name.
		deviceName = getArguments().getString(ARG_DEVICE_NAME, "");
		((DeviceListActivity) getActivity()).getSupportActionBar().setTitle(deviceName);
		autoConnectPref = (SwitchPreferenceCompat) findPreference(KEY_AUTO_CONNECT);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// initialize the pref (states) based on the stored prefs value
		storedAutoConnectDevice = prefs.getString(AUTO_CONNECT_DEVICE_KEY, "");
		// The switch is on only when this device's name matches the one stored; with nothing
		// stored, "" matches only an empty device name.
		autoConnectPref.setChecked(deviceName.equals(storedAutoConnectDevice));
		autoConnectPref.setOnPreferenceClickListener(this);
		//register click listener for forget device
		forgetPref = findPreference(KEY_FORGET_DEVICE);
		forgetPref.setOnPreferenceClickListener(this);
		bluetoothService = BluetoothServiceHelper.getInstance(getActivity()
				.getApplicationContext()).getBluetoothService();
	}


	/**
	 * Callback method to be invoked when the preference has been clicked.
	 *
	 * @param preference The Preference that was clicked.
	 * @return True if the click was handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// handle click events from preferences
		if (preference == autoConnectPref) {
			//set auto connect preference based on checked box
			if (autoConnectPref.isChecked()) {
				//if auto connect enabled, display confirmation dialog
				showAutoConnectDialog(getContext());
			} else {
				// remove currently set preference
				prefs.edit().putString(AUTO_CONNECT_DEVICE_KEY, "").commit();
				if (bluetoothService != null) {
					bluetoothService.setAutoConnectEnabled(false);
				}
			}
			return true;
		} else if (preference == forgetPref) {
			//if the item selected to forget is also the device set to automatically connect, remove from cache
			if (autoConnectPref.isChecked()) {
				//if auto connect is not enabled, no need to update the prefs
				prefs.edit().putString(AUTO_CONNECT_DEVICE_KEY, "").commit();
			}
			//if the current connected device is the one to forget, terminate connection
			if (bluetoothService != null) {
				NamedBluetoothDevice currentDevice = bluetoothService.getConnectedDevice();
				// Disconnects only when the connected device's name matches; names are the only
				// identity used here.
				if ((currentDevice != null) && deviceName.equals(currentDevice
						.getName())) {
					// this device is currently connected... attempt to disconnect
					bluetoothService.closeConnection((currentDevice));
				}
				//forget the device
				bluetoothService.removeBTDevice(deviceName);
			}
			// Leaves the settings screen once the device is forgotten, even if the service was
			// unavailable.
			this.getActivity().onBackPressed();
			return true;
		}
		return false;
	}
}
