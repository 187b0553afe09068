package com.solrator.identityGuard.mobilesc.sdk.model;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings: Bluetooth auto connect, the current and default credential names, the
 * paired reader devices and the proximity disconnect levels. Kept in an encrypted file under the
 * device key; every change is written at once.
 */
public class OptionsStore {

    private static final String FILE_NAME = "SC_OptionsStore";
    private static final String TAG = "OptionsStore";

    private final Context context;
    private JSONObject options;

    public OptionsStore(Context context) {
        this.context = context;
        this.options = load();
    }

    public static String getOptionsStorageFileName() {
        return FILE_NAME;
    }

    public synchronized boolean isAutoConnect() {
        return options.optBoolean("autoConnect", false);
    }

    public synchronized void setAutoConnect(boolean autoConnect) {
        put("autoConnect", autoConnect);
    }

    public synchronized String getAutoConnectDevice() {
        return optString("autoConnectDevice");
    }

    public synchronized void setAutoConnectDevice(String deviceName) {
        put("autoConnectDevice", deviceName);
    }

    public synchronized String getAutoConnectIdentity() {
        return optString("autoConnectIdentity");
    }

    public synchronized void setAutoConnectIdentity(String identity) {
        put("autoConnectIdentity", identity);
    }

    public synchronized String getCurrentSmartCredentialName() {
        return optString("currentSmartCredential");
    }

    public synchronized void setCurrentSmartCredentialName(String name) {
        put("currentSmartCredential", name);
    }

    public synchronized void setDefaultSmartCredentialName(String name) {
        put("defaultSmartCredential", name);
    }

    public synchronized List<NamedBluetoothDevice> decodeBTPairedDevices() {
        return NamedBluetoothDevice.decode(options.optJSONArray("btPairedDevices"));
    }

    public synchronized void setBTPairedDevices(JSONArray devices) {
        put("btPairedDevices", devices);
    }

    public synchronized Set<ProximityDevice> decodeProximityDisconnect() {
        return ProximityDevice.decode(options.optJSONArray("proximityDisconnect"));
    }

    public synchronized void setProximityDisconnect(JSONArray devices) {
        put("proximityDisconnect", devices);
    }

    private String optString(String name) {
        return options.isNull(name) ? null : options.optString(name, null);
    }

    private void put(String name, Object value) {
        try {
            options.put(name, value == null ? JSONObject.NULL : value);
            DeviceKeyManager.setContext(context);
            FileReEncryptor.writeJson(context, FILE_NAME, DeviceKeyManager.getInstance().getSecretKey(), options);
        } catch (Exception e) {
            SdkLog.error(TAG, "Unable to save the options.", e);
        }
    }

    private JSONObject load() {
        try {
            DeviceKeyManager.setContext(context);
            return FileReEncryptor.readJson(context, FILE_NAME, DeviceKeyManager.getInstance().getSecretKey());
        } catch (FileNotFoundException e) {
            SdkLog.debug(TAG, "No options saved yet.");
        } catch (Exception e) {
            SdkLog.error(TAG, "Unable to read the options.", e);
        }
        return new JSONObject();
    }
}
