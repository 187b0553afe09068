/*
 * Validates a user's credentials, either by sending an authentication request to the server or,
 * when offline login is allowed and no network is connected, by checking the stored username and
 * decrypting the password locally. execute first compares the entered username with the locally
 * stored one, ignoring any backslash-separated domain, and then takes the online or offline path.
 * Each path writes success, a numeric code and data into the inherited result through
 * setTaskResult, which audit-logs every failure. The request is built from serverUrl and groupId
 * on first use, unless a test injected one before execute.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.sdk.p2p.ValidateCredentialChannel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AuditLog;
import com.lanrilor.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class ValidateCredentialsTask extends BaseTask
{
    private Credentials credentials;
    private Context taskContext;
    private static final String TAG = "ValidateCredentialsTask";
    /**
     * Null until execute builds a request or setAuthRequest injects one; once set it is reused by
     * later calls to execute.
     */
    private AuthenticationRequest authRequest;
    private int authType;
    private String serverUrl;
    private String groupId;
    private boolean offlineAllowed;

    /**
     * Passes token logins and devices with no stored username; otherwise both names are reduced to
     * the part after the last backslash and compared ignoring case, so a stored "DOM\\User"
     * matches an entered "user".
     */
    private boolean isLocalUserValid(Credentials credentials) {
        String localUser = SDKContextHolder.getInstance().getConsolePreferences().getString("username", "");
        // token (type 3) logins skip the local user check
        if(authType == 3
                || TextUtils.isEmpty(localUser))
        {
            return true;
        }
        String userNameFromPreferences = stripDomain(localUser);
        String userNameFromCredentials = stripDomain(credentials.getUsername());
        boolean isLocalUser = userNameFromPreferences.equalsIgnoreCase(userNameFromCredentials);
        LanriLorLog.info(TAG, "local user validation returns = " + isLocalUser);
        return isLocalUser;
    }

    public ValidateCredentialsTask(Context context, Credentials credentials, int authType,
                                   SDKDataModel sdkDataModel, boolean offlineAllowed) {
        super(context);
        this.credentials = credentials;
        this.taskContext = context;
        this.authType = authType;
        this.serverUrl = sdkDataModel.getServerUrl();
        // A first-time initialized model sends an empty group id instead of the model's value.
        this.groupId = sdkDataModel.isFirstTimeInitialized() ? "" : sdkDataModel.getGroupId();
        this.offlineAllowed = offlineAllowed;
    }

    public ValidateCredentialsTask(Context context, Credentials credentials,
                                   int authType, String serverUrl, String groupId, boolean offlineAllowed) {
        super(context);
        this.credentials = credentials;
        this.taskContext= context;
        this.authType = authType;
        this.serverUrl = serverUrl;
        this.groupId = groupId;
        this.offlineAllowed = offlineAllowed;
    }

    /**
     * Fills the inherited result in one place so that success, code and data always change
     * together, and records an authentication error event for every failure.
     */
    private void setTaskResult(boolean success, int code, Object data)
    {
        result.setSuccess(success);
        result.setCode(code);
        result.setData(data);
        if (!success) {
            AuditLog.log(LogEvent.builder().eventType(EventType.Information).category(Category.Authentication)
                    .action("AuthenticationError").attribute("AuthType", String.valueOf(authType))
                    .eventNotes(getFailureMessage(authType)).build());
        }
    }

    private AuthenticationRequest createAuthRequest()
    {
        ServerAddress address = ServerAddress.create(serverUrl, false);
        return new AuthenticationRequest(taskContext, credentials, "", authType, address, groupId);
    }

    /**
     * Authentication type 3 gets the token failure text; every other type gets the username
     * failure text.
     */
    private String getFailureMessage(int authType) {
        String errorMessage = "";
        if (authType == 3) {
            errorMessage = taskContext.getString(R.string.awsdk_message_token_validation_failed);
        }else {
            errorMessage = taskContext.getString(R.string.awsdk_message_username_validation_failed);
        }
        return errorMessage;
    }
    // stripDomain assumes the domain is everthing up to the last backslash
    private String stripDomain(String username)
    {
        if(!TextUtils.isEmpty(username) && username.indexOf("\\") != -1)
        {
            // The regex "\\\\" matches one literal backslash, so "A\\B\\name" splits into three
            // parts and the last one, "name", is kept.
            String[] parts = username.split("\\\\");
            username = parts[parts.length - 1];
        }
        return username;
    }


    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_VALIDATE_CREDENTIALS";
    }

    /***
     * Sets the new auth request.
     * Auth request should not be set in production code. this is required for testing only.
     * @param authRequest
     */
    @VisibleForTesting
    protected void setAuthRequest(AuthenticationRequest authRequest) {
        // execute builds a request only while this field is null, so a request injected before
        // execute is the one that gets sent.
        this.authRequest = authRequest;
    }

    /**
     * Used when offline login is allowed and there is no network. It succeeds (52) only for
     * non-token logins whose username matches the stored one exactly and whose encrypted password
     * decrypts. Otherwise it fails with code 1, or 51 when decryption fails.
     */
    private TaskResult validateOffline() {
        byte[] newPassword = credentials.getEncryptedPassword();

       // Unlike isLocalUserValid, this check is case-sensitive and ignores no domain, and it also
       // needs the key manager unlocked; taskContext must implement UnifiedPinComponent or the
       // cast throws.
       if (authType != 3 && ((UnifiedPinComponent)taskContext).getKeyManager().isUnlocked() && !TextUtils.isEmpty(credentials.getUsername())
                && credentials.getUsername().equals(SDKContextHolder.getInstance().getConsolePreferences().getString("username", "")) ) {

                // A non-null decryption result is the only proof of the password here; null gives
                // code 51 with INVALID_CREDS.
                if (((UnifiedPinComponent)taskContext).getKeyManager().decrypt(newPassword) != null) {
                    // if user name match we can say pin is also correct
                    setTaskResult(true, 52, null);

                } else {
                    setTaskResult(false, 51, AuthenticationResponse.AuthStatusCode.INVALID_CREDS);
                }
        }  else {
            setTaskResult(false, 1, null);
        }
        return result;
    }

    @Override
    public TaskResult execute()
    {
        // A username mismatch fails with code 51 and INVALID_CREDS before any network or offline
        // check.
        if (isLocalUserValid(credentials)) {
            // Without offlineAllowed the request is sent even without network.
            if (!offlineAllowed || NetworkUtils.isNetworkConnected(taskContext)){
                if (authRequest == null) {
                    authRequest = createAuthRequest();
                }
                AuthenticationResponse authResponse = null;
                try {
                    authRequest.send();
                    authResponse = authRequest.getResponse();
                    // The HTTP status picks the outcome: 559 gives code 73 with 559 as data, 200
                    // or 401 let the response body decide, and any other status gives code 58 with
                    // the status as data.
                    int statusCode = authRequest.getResponseStatusCode();

                    if (statusCode == 559) {
                        setTaskResult(false, 73, 559);
                        return result;
                    } else if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // A 401 can still end here, so success comes from the parsed response, not
                        // from the status alone.
                        if (authResponse.isSuccess()) {
                            setTaskResult(true, 52, authResponse);
                            // The push runs only when the application context implements
                            // ChannelProvider and it returns a channel for the validate-credential
                            // id.
                            if (taskContext.getApplicationContext() instanceof ChannelProvider) {
                                P2PChannel channel = ((ChannelProvider) taskContext.getApplicationContext()).getChannel(ValidateCredentialChannel.getChannelId(taskContext.getApplicationContext()));
                                /*
                                 * Fire off a local data push when the app successfully validates the credentials.
                                 *
                                 */
                                if (channel != null) {
                                    channel.pushLocalData();
                                }
                            }
                        } else {
                            // The data carries the response's own status code, so callers can tell
                            // why the server refused.
                            setTaskResult(false, 51, authResponse.getStatusCode());
                        }
                    } else {
                        setTaskResult(false, 58, statusCode);
                    }
                } catch (MalformedURLException e) {
                    LanriLorLog.error("Exception in AuthenticationRequest.", e);
                    // A malformed server URL is reported as code 51 with UNKNOWN_ERROR rather than
                    // thrown to the caller.
                    setTaskResult(false, 51, AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR);
                }
            } else {
               return validateOffline();
            }
         } else {
             setTaskResult(false, 51, AuthenticationResponse.AuthStatusCode.INVALID_CREDS);
        }
        // Reached by every path except the 559 early return and the offline branch, and each of
        // them has already filled result.
        return result;
    }
}
