package com.lanrilor.bizlib.policysigning;

import androidx.annotation.g0;
import androidx.annotation.w0;

import java.util.List;
import java.util.Map;

import m.d.d.a;

@Deprecated
public class PolicySigningFacade {
  /**
   * The helper's state codes are 1 for enabled and 0 for disabled.
   */
  public static final int STATE_ENABLED = 1;
  public static final int STATE_DISABLED = 0;

  public static int getStatus() {
    // Every method fetches the helper afresh through a, so the facade itself keeps no state.
    return a.d(PolicySigningHelper.class).refreshPolicySigningState();
  }

  @w0
  public static PolicySigningResult getResult() {
    return a.d(PolicySigningHelper.class).validateCertificateChain();
  }

  public static PolicySigningResult check(byte[] data, Map<String, List<String>> headers, String contentType, int status, String mode, Object remediation) {
    return a.d(PolicySigningHelper.class).verifyPolicySignature(data, headers, contentType, status, mode, remediation);
  }

  public static void reset() {
    a.d(PolicySigningHelper.class).clearStoredCertificate();
  }

  /**
   * isReady reports whether signing is enabled, while isEnforced reports whether it is supported.
   * The names do not match what they call, so go by the call.
   */
  public static boolean isReady() {
    return a.d(PolicySigningHelper.class).isPolicySigningEnabled();
  }

  public static boolean isEnforced() {
    return a.d(PolicySigningHelper.class).isPolicySigningSupported();
  }

  @Deprecated
  @w0
  public static boolean isVerified() {
    return a.d(PolicySigningHelper.class).isCertificateChainValid();
  }

  @Deprecated
  public static boolean verify(byte[] data, Map<String, List<String>> headers, String contentType, int status, String mode, Object remediation) {
    return a.d(PolicySigningHelper.class).isPolicySignatureValid(data, headers, contentType, status, mode, remediation);
  }

  /**
   * setObserver adds a listener.
   */
  public static void setObserver(@g0 PolicySigningCallback callback) {
    a.d(PolicySigningHelper.class).addListener(callback);
  }

  public static void configure(String deviceUid, String userAgent, String regionId, String publicKey, String groupId, String hostName) {
    a.d(PolicySigningHelper.class).saveSessionInfo(deviceUid, userAgent, regionId, publicKey, groupId, hostName);
  }

  public static void setCertificates(String[] x509Chain, String x509ContentType, String certificateStringEncoding) {
    a.d(PolicySigningHelper.class).storeCertificateChain(x509Chain, x509ContentType, certificateStringEncoding);
  }

  /**
   * setCallback removes the given listener rather than setting it, so calling it after setObserver
   * with the same callback unsubscribes it.
   */
  public static void setCallback(@g0 PolicySigningCallback callback) {
    a.d(PolicySigningHelper.class).removeListener(callback);
  }
}
