package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card's data object store: byte blobs kept under random handles, saved with the card state.
 */
public class DataManager {

    private final Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();

    public synchronized byte[] getData(String handle) {
        return data.get(handle);
    }

    public synchronized String putData(byte[] value) {
        String handle;
        do {
            handle = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        } while (data.containsKey(handle));
        data.put(handle, value);
        return handle;
    }

    public synchronized boolean removeData(String handle) {
        return data.remove(handle) != null;
    }

    public synchronized String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, byte[]> entry : data.entrySet()) {
                json.put(entry.getKey(), ByteCodec.encode(entry.getValue()));
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public synchronized void fromJson(JSONObject json) {
        data.clear();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String handle = keys.next();
            data.put(handle, ByteCodec.decode(json.optString(handle)));
        }
    }
}
