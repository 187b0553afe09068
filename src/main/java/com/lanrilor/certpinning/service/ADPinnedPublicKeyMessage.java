/*
 * Requests the pinned public keys for one host from the auto-discovery registry, with the host
 * appended to the registry URL. onResponse marks the reply valid unless it is blank or contains
 * the unexpected-error text, then tries to parse it into a PinnedKeyMap.
 */
package com.lanrilor.certpinning.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.debug.RuntimeEnvironment;

import com.lanrilor.certpinning.TrustType;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ADPinnedPublicKeyMessage extends HttpGetMessage {

    static final String UNEXPECTED_ERROR = "unexpected error occurred";
    /**
     * The registry URL is chosen by whether the runtime is debuggable, and the host is
     * concatenated directly after URL=.
     */
    public static final String HOST_REGISTRY_URL = RuntimeEnvironment.isDebuggable() ? "https://registry-dev.example/autodiscovery/HostRegistry.aws?URL=" :
            "https://registry.example/autodiscovery/HostRegistry.aws?URL=";
    private static final String TAG = "ADPinnedPublicKeyMessage";
    @Nullable
    private PinnedKeyMap pinnedKeys;
    private boolean responseValid = false;
    private String hostUrl;

    public ADPinnedPublicKeyMessage(@NonNull String hostUrl) {

        super("");
        // A null or empty host is rejected at construction rather than at send time.
        if (TextUtils.isEmpty(hostUrl)) {
            throw new IllegalArgumentException("Host URL should not be empty");
        } else
            this.hostUrl = hostUrl;

    }

    @Nullable
    public PinnedKeyMap getPinnedKeys() {
        return pinnedKeys;
    }

    public boolean isResponseValid() {
        return responseValid;
    }

    @Override
    public ServerAddress getServerAddress() {

        return ServerAddress.fromString(HOST_REGISTRY_URL + hostUrl, true);

    }

    @Override
    protected TrustType getTrustType() {
        return TrustType.AUTO_DISCOVERY;
    }

    @Override
    public void onResponse(byte[] bytes) {

        Preconditions.requireNonNull(bytes);
        String response = new String(bytes);
        // Whitespace-only bodies count as empty and leave the response invalid.
        if ("".equalsIgnoreCase(response.trim())) {
            //If empty response
            responseValid = false;
            return;
        }
        if (response.contains(UNEXPECTED_ERROR)) {
            //If unexpected error response
            responseValid = false;
            return;
        } else {
            // Validity is set before parsing, so a body that is not valid JSON still counts as
            // valid while pinnedKeys keeps its previous value.
            responseValid = true;
            LanriLorLog.info(TAG, "ADPinnedPublicKeyMessage - Response received successfully");
        }
        String responseLog = "ADPinnedPublicKeyMessage - Response: " + response;
        try {
            JSONObject unparsedKeys = new JSONObject(response);
            pinnedKeys = new PinnedKeyMap(unparsedKeys);
        } catch (JSONException e) {

            LanriLorLog.error(TAG, "could not parse trust service response", e);

        }

    }
}
