/*
 * Lists nearby Bluetooth LE devices found by scanning through the service held by
 * BluetoothServiceHelper. onAttach connects to the helper with this fragment as its
 * ConnectionListener. The scan is tried both from onViewCreated and from onServiceBound, and
 * startBluetoothScan does nothing until the service exists. A scan clears the service's listeners,
 * registers scanListener, which feeds each named device into a new DeviceAdapter, and picks the
 * first stored smart credential as identity if none is set. onDestroy unregisters the listener.
 */
package com.bradaria.pivd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.DeviceListActivity;
import com.bradaria.pivd.auth.BluetoothServiceHelper;
import com.bradaria.pivd.auth.DeviceAdapter;

import java.lang.ref.WeakReference;

/**
 * Fragment containing list of the devices that respond to discovery using
 * {@link RecyclerView}
 */
public class DeviceListFragment extends Fragment implements BluetoothServiceHelper.ConnectionListener {
	private static final String TAG = "DeviceListFrag";
	private RecyclerView recyclerView;
	private DeviceAdapter adapter;
	/**
	 * Weak reference to the attached context, used to reach the helper and credential store
	 * singletons.
	 */
	private WeakReference<Context> contextRef;

	/**
	 * Registered in startBluetoothScan after removeAllListeners, so it is the only service
	 * listener while scanning.
	 */
	private BluetoothServiceListener scanListener =
			new BluetoothServiceListener() {
				@Override
				public void scannedBLEPeripheral(BluetoothConnectionDetail bluetoothConnectionDetail, NamedBluetoothDevice namedBLDevice) {
					String logMessage = "Scanned BLE event: " + bluetoothConnectionDetail.name() + "-" + ((namedBLDevice == null) ? "NULL" : namedBLDevice.getName());
					// Null devices are skipped; results go to the adapter made by the latest
					// startBluetoothScan call.
					if (namedBLDevice != null) {
						adapter.addDevice(namedBLDevice);
					}

				}

				@Override
				public void serviceEvent(BluetoothConnectionStatus bluetoothConnectionStatus, BluetoothConnectionDetail bluetoothConnectionDetail, NamedBluetoothDevice namedBLDevice) {
					String logMessage = "Service Event: "
							+ bluetoothConnectionStatus.name() + "-" + bluetoothConnectionDetail.name() + "-" + ((namedBLDevice == null) ? "NULL" : namedBLDevice.getName());
					if (bluetoothConnectionStatus.equals(BluetoothConnectionStatus.DISCONNECTED)) {
						if (!bluetoothConnectionDetail.equals(BluetoothConnectionDetail.DEVICE_NOT_REACHABLE)) {
							if (bluetoothConnectionDetail.equals(BluetoothConnectionDetail.DEVICE_CONNECTION_LOST)) {
								//device connection lost
							}
						}
					}
				}

				@Override
				public void signalStrengthEvent(BluetoothConnectionStatus bluetoothConnectionStatus, BluetoothConnectionDetail bluetoothConnectionDetail, int i) {
				}
			};

	public static DeviceListFragment newInstance() {
		return new DeviceListFragment();
	}

	/**
	 * Second entry point for the scan, for when the service was not yet available in
	 * onViewCreated. Each call builds a fresh adapter, so devices already listed are dropped.
	 */
	@Override
	public void onServiceBound() {
		startBluetoothScan();
	}

	@Override
	public void onAttach(Context context) {
		contextRef = new WeakReference<Context>(context);
		super.onAttach(context);
		// Registers this fragment so onServiceBound is called when the helper's service is ready.
		BluetoothServiceHelper.getInstance(contextRef.get())
				.connect(this);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recycler_list_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is unregistered from the service before it is dropped.
		BluetoothServiceInterface bsi = BluetoothServiceHelper.getInstance(contextRef.get())
				.getBluetoothService();
		if (bsi != null) {
			bsi.removeListener(scanListener);
		}
		scanListener = null;
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((DeviceListActivity) getActivity()).getSupportActionBar().setTitle(R.string.bluetooth_login);
		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		// recyclerView must already be assigned, because startBluetoothScan sets the adapter on it
		// at the end.
		startBluetoothScan();
	}

	public void startBluetoothScan(){
		BluetoothServiceInterface bsi = BluetoothServiceHelper.getInstance(contextRef.get())
				.getBluetoothService();
		if (bsi != null) {
			//create the device adapter for scanned items
			adapter = new DeviceAdapter(bsi, (DeviceAdapter.DeviceInfoListener) getActivity());
			// Sets an identity only when none is set: the first stored smart credential is used,
			// and a null or empty array leaves it unset.
			if (bsi.getCurrentIdentity() == null) {
				//add the first credential we find
				SmartCredential[] smc = SmartCredentialStore.getInstance(contextRef.get())
						.getSmartCredentials();
				if (smc != null) {
					if (smc.length > 0) {
						String logMessage = "setting current identity to: " + smc[0].getName();
						bsi.setCurrentIdentity(smc[0]);
					}
				}
			}
			// Without BLE support no listener is added and no scan starts, but the adapter is
			// still attached.
			if (bsi.isBLESupported()) {
				bsi.initializeBLEComponents();
				// Clears every listener on the service before adding scanListener, so other
				// listeners stop receiving events during the scan.
				bsi.removeAllListeners();
				//now listen only for device scans
				bsi.addListener(scanListener);
				bsi.startBLEScanning();
			}
			recyclerView.setAdapter(adapter);
		}

	}
}
