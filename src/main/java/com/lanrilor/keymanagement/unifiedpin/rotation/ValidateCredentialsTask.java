/*
 * A queue task that checks a username and password against a server. doInBackground builds an
 * AuthenticationRequest on first use, sends it and reports through a Bundle. RESPONSE_STATUS is 1
 * when there is no network and 58 for any status other than 200 or 401. A successful response adds
 * "userId" and saves its auth token in SDKDataModel as the HMAC token.
 */
package com.lanrilor.keymanagement.unifiedpin.rotation;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.os.Bundle;

import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;

import app.queue.QueueTask;

public class ValidateCredentialsTask extends QueueTask<ValidateCredentialsTask.ValidationRequest, Integer, Bundle> {
    public static final String RESPONSE_STATUS = "response_status";
    private static final String TAG4 = "ValidateUserNamePasswordTask";
    /**
     * Built once and then reused, so parameters passed in later runs of the same task do not
     * change the request.
     */
    private AuthenticationRequest request;
    private SDKDataModel sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);

    public ValidateCredentialsTask(String queueName) {
        super(queueName);
    }

    public static class ValidationRequest {
        private final Context context;
        private final String host, username, password;
        private final Credentials authHandler;
        private final int requestType;

        public ValidationRequest(final Context context, final String host, final String username, final String password, final Credentials authHandler, final int requestType) {
            this.context = context;
            this.host = host;
            this.username = username;
            this.password = password;
            this.authHandler = authHandler;
            this.requestType = requestType;
        }
    }

    private AuthenticationRequest buildRequest(final ValidationRequest params) {
        String url = params.host;
        if (!url.startsWith("http") && !url.startsWith("https")) {
            //Default to https when the url has no protocol
            url = "https://" + url;
        }

        final ServerAddress server = ServerAddress.create(url, false);
        final String username = params.username;
        return new AuthenticationRequest(params.context, params.authHandler, params.password, params.requestType, server, username);
    }

    @Override
    protected Bundle doInBackground(final ValidationRequest... params) {
        // Null or empty input returns null rather than a Bundle.
        if (params == null || params.length == 0) return null;

        final Bundle bundle = new Bundle(2);
        final ValidationRequest request1 = params[0];
        // With no network, the request is not built or sent and only status 1 is returned.
        if (!NetworkUtils.isNetworkConnected(request1.context)) {
            bundle.putInt(RESPONSE_STATUS, 1);
            return bundle;
        }
        if (request == null) {
            this.request = buildRequest(request1);
        }

        try {
            request.send();
            final AuthenticationResponse response = request.getResponse();
            final int responseCode = request.getResponseStatusCode();
            // Both 200 and 401 count as an answer and set no RESPONSE_STATUS; only a successful
            // response adds the user id, so a failed one gives an empty Bundle.
            if (responseCode == 200 || responseCode == 401) {
                if (response != null && response.isSuccess()) {
                    sdkDataModel.setHmacToken(response.getAuthToken().getBytes());
                    bundle.putLong("userId", response.getUserId());
                }
            } else {
                bundle.putInt(RESPONSE_STATUS, 58);

            }
        } catch (MalformedURLException e) {
            LanriLorLog.error("PBEChannelToken", "PBE: Exception in AuthenticationRequest.", e);
        }

        return bundle;
    }
}
