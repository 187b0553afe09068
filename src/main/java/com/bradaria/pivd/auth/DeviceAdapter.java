/*
 * Shows Bluetooth devices from the SDK service in a RecyclerView, in two sections. Row 0 is a top
 * header, and rows 1 to P are the P paired devices. Row P+1 is the "new devices" header, and every
 * row after it is an unpaired device. A single devices list keeps paired devices at its front, and
 * pairedDevices records which of them are paired, so positions map to list indices by subtracting
 * one or two header rows. Tapping a row binds, connects, rebinds or disconnects through the
 * service. An asynchronous finder task reports the outcome to a callback that promotes a newly
 * connected device to the paired section.
 */
package com.bradaria.pivd.auth;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.util.LanriLorLog;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.vmware.xsw.opdata.OperationalData;
import com.bradaria.pivd.R;

import java.util.ArrayList;
import java.util.List;

import app.queue.TaskCallback;
import app.queue.TaskQueueManager;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DeviceAdapter";
    private static final int TYPE_TOP_HEADER = 0;
    private static final int TYPE_NEW_DEVICES_HEADER = 1;
    private static final int TYPE_DEVICE = 2;

    public interface DeviceInfoListener {
        void onInfoRequested(String name);
    }

    private BluetoothServiceInterface bluetoothService = null;
    /**
     * Paired devices: those whose name matches a device the service already knows, or that
     * connected successfully from this list.
     */
    private List<NamedBluetoothDevice> pairedDevices = new ArrayList<>();
    /**
     * Holds every displayed device, paired ones first; equality-based contains checks keep
     * duplicates out.
     */
    private List<NamedBluetoothDevice> devices = new ArrayList<>();
    private DeviceInfoListener listener;

    /**
     * @param bluetoothService - Bluetooth service used to list, bind and connect devices
     * @param listener         - Listener notified when a device's info icon is clicked
     */
    public DeviceAdapter(BluetoothServiceInterface bluetoothService, DeviceInfoListener listener) {
        this.bluetoothService = bluetoothService;
        this.listener = listener;
        initConnectedDevice();
    }

    private void initConnectedDevice() {
        if (this.bluetoothService != null && bluetoothService.getConnectedDevice() != null)
            addDevice(bluetoothService.getConnectedDevice());
    }

    /**
     * Returns null for either header row. For example, with 2 paired devices, position 2 maps to
     * index 1, position 3 is the header, and position 4 maps to index 2.
     */
    private NamedBluetoothDevice getDeviceAt(int position) {
        // Header item
        if (position == 0 || (position == pairedDevices.size() + 1)) return null;
        int index = position;
        if (position <= pairedDevices.size()) {
            index = position - 1;
        } else {
            // Skip both header rows
            index = position - 2;
        }
        return devices.get(index);
    }

    @Override
    public int getItemCount() {
        // The two header rows are always present, so an empty list still shows 2 rows.
        return devices.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The second header's position moves with the paired count: with no paired devices it sits
        // at row 1.
        if (position == 0) return TYPE_TOP_HEADER;
        else if (position == (pairedDevices.size() + 1)) return TYPE_NEW_DEVICES_HEADER;
        else return TYPE_DEVICE;
    }

    public void addDevice(NamedBluetoothDevice device) {
        // Devices without a name are dropped, because every later lookup compares names.
        if (device.getName() == null || devices.contains(device))
            return;

        List<NamedBluetoothDevice> knownDevices =
                bluetoothService.getBTDevices();
        // A name match against the service's stored devices classifies the device as paired and
        // puts it at the front of the list.
        for (NamedBluetoothDevice namedD : knownDevices)
            if (device.getName().equals(namedD.getName())) {
                pairedDevices.add(device);
                devices.add(0, device);
                // The constant's value, 1, is used as the row index, because the new first paired
                // device appears at row 1.
                notifyItemInserted(TYPE_NEW_DEVICES_HEADER);// Notify new Device added at 0 index
                return;
            }

        int size = devices.size();

        devices.add(device);
        // The old size n becomes the new item's index, and skipping the two headers gives row n+2;
        // for example, 3 devices puts the new one at row 5.
        notifyItemInserted(size + 2);// Item added at last
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) viewHolder;
            NamedBluetoothDevice device = getDeviceAt(position);
            deviceViewHolder.device = device;
            deviceViewHolder.nameView.setText(device.getName());
            // Status is decided by name against the service's current connected device, not by
            // object identity.
            if (bluetoothService.getConnectedDevice() != null &&
                    bluetoothService.getConnectedDevice().getName().equals(device.getName())) {
                deviceViewHolder.statusView.setText(R.string.bluetooth_connected);
            } else {
                deviceViewHolder.statusView.setText(R.string.bluetooth_disconnected);
            }

            // The icon is shown only for paired devices, and hidden otherwise so a recycled holder
            // does not keep it.
            if (pairedDevices.contains(device))
                deviceViewHolder.infoIcon.setVisibility(View.VISIBLE);
            else
                deviceViewHolder.infoIcon.setVisibility(View.GONE);
        } else if (viewHolder instanceof NewDevicesHeaderViewHolder) {
            NewDevicesHeaderViewHolder hz = (NewDevicesHeaderViewHolder) viewHolder;
            hz.titleView.setText(R.string.new_devices);
            // The progress bar is made visible on every bind and is never hidden here.
            hz.progressBar.setVisibility(View.VISIBLE);
        } else if (viewHolder instanceof TopHeaderViewHolder) {
            // Top header needs no binding
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both header types inflate the same header layout; only the new-devices header fills in a
        // title and spinner.
        if (viewType == TYPE_TOP_HEADER) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_item, parent, false);
            return new TopHeaderViewHolder(inflate);
        } else if (viewType == TYPE_NEW_DEVICES_HEADER) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_item, parent, false);
            return new NewDevicesHeaderViewHolder(inflate);
        } else {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_grid_item, parent, false);
            return new DeviceViewHolder(inflate);
        }
    }

    public void refreshDevice(@NonNull NamedBluetoothDevice device) {
        // Matching by name lets a different object for the same device refresh its row.
        for (int i = 0; i < devices.size(); i++) {
            // Each match reports row i + 1 for paired devices before the new-devices header, and
            // row i + 2 for devices after it.
            if (devices.get(i).getName().equals(device.getName()))
                notifyItemChanged(i < pairedDevices.size() ? i + 1 : i + 2);
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        /**
         * Replaced on every bind, so clicks and the connection callback act on whichever device
         * the holder currently shows.
         */
        private NamedBluetoothDevice device = null;
        private TextView statusView;
        private ImageView infoIcon;


        /**
         * The Boolean result is ignored: success is judged by whether the service's connected
         * device now has this holder's device name.
         */
        private TaskCallback<Boolean> connectionCallback = new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                NamedBluetoothDevice connectedDevice = bluetoothService.getConnectedDevice();
                if (connectedDevice != null && device.getName().equals(connectedDevice.getName())) {
                    LanriLorLog.info(TAG, "Successfully connected to device: " + device.getName());
                    OperationalData.INSTANCE.generateEvent(OperationalData.ActivityType.User);
                    markAsKnown(device);
                    statusView.setText(R.string.bluetooth_connected);
                    // The whole list is redrawn because markAsKnown may have moved the device to
                    // the front and shifted the header.
                    notifyDataSetChanged();
                } else {
                    LanriLorLog.error(TAG, "Failure while connecting to device: " + device.getName());
                    statusView.setText(R.string.bluetooth_disconnected);
                }
            }

            @Override
            public void onFailure(Exception e) {
                LanriLorLog.error(TAG, "Failed while connecting to device: " + device.getName());
                statusView.setText(R.string.bluetooth_disconnected);
            }
        };

        DeviceViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvDeviceName);
            statusView = view.findViewById(R.id.tvDeviceStatus);
            infoIcon = view.findViewById(R.id.imageInfoIcon);
            infoIcon.setOnClickListener((v) -> onInfoClicked(v));
            view.findViewById(R.id.deviceLayout).setOnClickListener((v) -> onItemClicked(view, v));
        }

        /**
         * Moves the device to the front of both lists and stores it in the service, so
         * getBTDevices lets later addDevice calls treat it as paired.
         */
        private void markAsKnown(NamedBluetoothDevice device) {
            if (!pairedDevices.contains(device)) {
                pairedDevices.add(0, device);
                devices.remove(device);
                devices.add(0, device);
                bluetoothService.addBTDevice(device);
            }
        }


        private void onInfoClicked(View v) {
            listener.onInfoRequested(device.getName());
        }

        /**
         * A tap toggles the connection. With nothing bound, it binds to this device and connects.
         * If this device is connected, it closes the connection and unbinds. Otherwise it rebinds
         * to this device if needed and connects. The connecting branches then submit the service's
         * finder task and report its result to connectionCallback.
         */
        private void onItemClicked(View parentView, View clickedView) {

            if (bluetoothService != null) {
                // The second argument to bind is true only for the device whose name equals the
                // stored "autoConnectDevice" preference.
                final String autoBindDevice = PreferenceManager.getDefaultSharedPreferences(parentView.getContext())
                        .getString("autoConnectDevice", "");
                if (bluetoothService.getBoundDevice() == null) {
                    statusView.setText(R.string.bluetooth_connecting);
                    LanriLorLog.info(TAG, "Binding and Connecting to:" + device.getName());
                    bluetoothService.bind(device, device.getName().equals(autoBindDevice));
                    // Connects only when the device just bound carries this holder's device name.
                    if (bluetoothService.getBoundDevice().getName().equals(device.getName())) {
                        bluetoothService.connect();
                    }
                    //Register for connectionCallback callbacks
                    TaskQueueManager.getInstance().submitRunnable(TAG, bluetoothService.getBluetoothServiceFinder())
                                    .addListener(connectionCallback);
                } else {
                    NamedBluetoothDevice connectedDevice =
                            bluetoothService.getConnectedDevice();

                    if (connectedDevice != null &&
                            device.getName().equals(connectedDevice.getName())) {
                        LanriLorLog.info(TAG, "Disconnecting and unbinding from:" + device.getName());
                        // Tapping the currently connected device closes it and releases the bind.
                        bluetoothService.closeConnection(device);
                        bluetoothService.unBind();
                        statusView.setText(R.string.bluetooth_disconnected);
                    } else {
                        if (!device.getName().equals(bluetoothService.getBoundDevice().getName())) {
                            LanriLorLog.info(TAG, "Unbinding and rebinding to:" + device.getName());
                            // The previously bound device's row is refreshed so its status text is
                            // redrawn against the new state.
                            refreshDevice(bluetoothService.getBoundDevice());
                            bluetoothService.unBind();
                            bluetoothService.bind(device, device.getName().equals(autoBindDevice));
                        }
                        bluetoothService.connect();
                        //Register for connectionCallback callbacks
                        TaskQueueManager.getInstance()
                                        .submitRunnable(TAG, bluetoothService.getBluetoothServiceFinder())
                                        .addListener(connectionCallback);
                    }
                }
            }
        }
    }

    /**
     * The holder for the header shown between the paired devices and the new devices, with a title
     * and a progress bar.
     */
    class NewDevicesHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ProgressBar progressBar;

        NewDevicesHeaderViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tvHeaderName);
            progressBar = view.findViewById(R.id.indeterminateBar);
        }
    }

    /**
     * The holder for row 0; it has no views to bind.
     */
    class TopHeaderViewHolder extends RecyclerView.ViewHolder {


        TopHeaderViewHolder(View view) {
            super(view);
        }
    }
}
