package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;

/**
 * What the bound {@link BluetoothService} offers its clients.
 */
public interface BluetoothServiceInterface {

    void closeConnection(NamedBluetoothDevice name);
    boolean isAutoConnectEnabled();
    void removeListener(BluetoothServiceListener listener);
    void removeAllListeners();
    void addListener(BluetoothServiceListener listener);
    Runnable getBluetoothServiceFinder();
    List<NamedBluetoothDevice> getBLEScannedPeripherals();
    NamedBluetoothDevice getBoundDevice();
    NamedBluetoothDevice getConnectedDevice();
    List<NamedBluetoothDevice> getBTDevices();
    int getRssiConnectionThreshold(NamedBluetoothDevice device);
    boolean isBLESupported();
    void startBLEScanning();
    void stopBLEScanning();
    void bind(NamedBluetoothDevice device, boolean isAuto);
    void unBind();
    void initializeBLEComponents();
    void setRssiConnectionThreshold(NamedBluetoothDevice device, int rssi);
    void setAutoConnectDisabledForSession(boolean disable);
    void setAutoConnectEnabled(boolean autoConnect);
    boolean isClassic(NamedBluetoothDevice device);
    SmartCredential getCurrentIdentity();
    void startDiscovery(String identityNm);
    void stopDiscovery();
    void setCurrentIdentity(SmartCredential smartCredential);
    void removeBTDevice(String deviceName);
    void addBTDevice(NamedBluetoothDevice device);
    boolean isDeviceInStore(String deviceName);
    void clearBTDeviceStore();
    void connect();
    PollingTask createServiceFinder();
    List<NamedBluetoothDevice> getBondedDevices();
    void enableMonitorRSSI();
}
