package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * The public keys the computer-side reader peers sent in earlier sessions (hex text), kept in an
 * encrypted file under the device key: the RFCOMM peer's modulus, and the BLE peer's DER key and
 * modulus.
 */
public class EntBTSessionOptions {

    private static final String FILE_NAME = "SC_BTSessionOptions";
    private static final String TAG = "EntBTSessionOptions";

    private final Context context;
    private JSONObject options;

    public EntBTSessionOptions(Context context) {
        this.context = context;
        try {
            DeviceKeyManager.setContext(context);
            options = FileReEncryptor.readJson(context, FILE_NAME, DeviceKeyManager.getInstance().getSecretKey());
        } catch (FileNotFoundException e) {
            options = new JSONObject();
        } catch (Exception e) {
            SdkLog.error(TAG, "Unable to read the Bluetooth session options.", e);
            options = new JSONObject();
        }
    }

    public static String getBTOptionsStorageFileName() {
        return FILE_NAME;
    }

    public synchronized String getBTPublicKey() {
        return get("btPublicKey");
    }

    public synchronized void setBTPublicKey(String hex) {
        put("btPublicKey", hex);
    }

    public synchronized String getBLEPublicKey() {
        return get("blePublicKey");
    }

    public synchronized void setBLEPublicKey(String hex) {
        put("blePublicKey", hex);
    }

    public synchronized String getBLEPublicKeyModulus() {
        return get("blePublicKeyModulus");
    }

    public synchronized void setBLEPublicKeyModulus(String hex) {
        put("blePublicKeyModulus", hex);
    }

    private String get(String name) {
        return options.isNull(name) ? null : options.optString(name, null);
    }

    private void put(String name, String value) {
        try {
            options.put(name, value == null ? JSONObject.NULL : value);
            DeviceKeyManager.setContext(context);
            FileReEncryptor.writeJson(context, FILE_NAME, DeviceKeyManager.getInstance().getSecretKey(), options);
        } catch (Exception e) {
            SdkLog.error(TAG, "Unable to save the Bluetooth session options.", e);
        }
    }
}
