/*
 * Builds an HTTP GET for the policy-signing certificate chain and keeps the parsed reply for the
 * caller. The user agent and host come from the console preferences, while the rest of the address
 * comes from the secure channel host info. After sending, isResponseOk tells whether
 * getCertificate, getHeaders and getBody hold a reply; otherwise they keep their initial values.
 */
package com.lanrilor.bizlib.policysigning;

import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.SecureChannelConfig;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class PolicySigningCheckMessage extends HttpGetMessage {

  private final static String CHECK_PATH = "/deviceservices/policysigningcertificate?requestType=x5c";
  private static final String TAG = "PolicySigningCheckMessage";
  private PolicySigningCertificate certificate;
  private Map<String, List<String>> headers;
  private String body = "";
  private boolean responseOk = false;

  public PolicySigningCheckMessage(){
    super("");
    final String userAgent = SDKContextHolder.getInstance().getConsolePreferences().getString("userAgent","");
    mUserAgent = userAgent;
  }

  public PolicySigningCertificate getCertificate() {
    return certificate;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public String getBody() {
    return body;
  }

  @Override
  public ServerAddress getServerAddress() {
    ServerAddress server = new SecureChannelConfig().getHostInfo();
    // Only host and path are replaced; the other parts stay as SecureChannelConfig returns them,
    // and a missing host preference gives an empty host.
    server.setHost(SDKContextHolder.getInstance().getConsolePreferences().getString("host",""));
    server.setPath(CHECK_PATH);
    return server;
  }

  public boolean isResponseOk() {
    return responseOk;
  }

  @Override
  public void onResponse(byte[] data) {
    Preconditions.requireNonNull(data);
    // Any status but 200, such as 404, is only logged, so responseOk stays false, body stays empty
    // and certificate stays null.
    if (getResponseStatusCode() != HttpURLConnection.HTTP_OK)  {
      LanriLorLog.error(TAG, String.format("PolicySigningCheckMessage HTTP Response Status Code: %s", getResponseStatusCode()));
    } else {
      body = new String(data);
      headers = getResponseHeaders();
      responseOk = true;
      certificate = new Gson().fromJson(body, PolicySigningCertificate.class);
    }
  }
}
