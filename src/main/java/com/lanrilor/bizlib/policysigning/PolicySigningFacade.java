/*
 * Static entry points that each look up the PolicySigningHelper from Koin on every call and
 * delegate one operation to it, passing arguments and results through unchanged. No state is held
 * here, so any needed order of calls is the helper's concern; PolicySigningHandler, for example,
 * stores a chain through the helper before validating it.
 */
package com.lanrilor.bizlib.policysigning;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

@Deprecated
public class PolicySigningFacade {
  public static final int STATE_ENABLED = 1;
  public static final int STATE_DISABLED = 0;

  public static int getStatus() {
    return KoinJavaComponent.get(PolicySigningHelper.class).refreshPolicySigningState();
  }

  /**
   * Annotated for worker threads, so Android lint flags calls to it from code annotated for the UI
   * thread.
   */
  @WorkerThread
  public static PolicySigningResult getResult() {
    return KoinJavaComponent.get(PolicySigningHelper.class).validateCertificateChain();
  }

  /**
   * Passes the raw response bytes, headers, content type, HTTP status, mode and remediation object
   * straight to verifyPolicySignature and returns its result.
   */
  public static PolicySigningResult check(byte[] data, Map<String, List<String>> headers, String contentType, int status, String mode, Object remediation) {
    return KoinJavaComponent.get(PolicySigningHelper.class).verifyPolicySignature(data, headers, contentType, status, mode, remediation);
  }

  public static void reset() {
    KoinJavaComponent.get(PolicySigningHelper.class).clearStoredCertificate();
  }

  public static boolean isReady() {
    return KoinJavaComponent.get(PolicySigningHelper.class).isPolicySigningEnabled();
  }

  public static boolean isEnforced() {
    return KoinJavaComponent.get(PolicySigningHelper.class).isPolicySigningSupported();
  }

  @Deprecated
  @WorkerThread
  public static boolean isVerified() {
    return KoinJavaComponent.get(PolicySigningHelper.class).isCertificateChainValid();
  }

  @Deprecated
  public static boolean verify(byte[] data, Map<String, List<String>> headers, String contentType, int status, String mode, Object remediation) {
    return KoinJavaComponent.get(PolicySigningHelper.class).isPolicySignatureValid(data, headers, contentType, status, mode, remediation);
  }

  public static void setObserver(@NonNull PolicySigningCallback callback) {
    KoinJavaComponent.get(PolicySigningHelper.class).addListener(callback);
  }

  /**
   * Hands all six session values to the helper in the same order; swapping two String arguments
   * here would not be caught by the compiler.
   */
  public static void configure(String deviceUid, String userAgent, String regionId, String publicKey, String groupId, String hostName) {
    KoinJavaComponent.get(PolicySigningHelper.class).saveSessionInfo(deviceUid, userAgent, regionId, publicKey, groupId, hostName);
  }

  public static void setCertificates(String[] x509Chain, String x509ContentType, String certificateStringEncoding) {
    KoinJavaComponent.get(PolicySigningHelper.class).storeCertificateChain(x509Chain, x509ContentType, certificateStringEncoding);
  }

  public static void setCallback(@NonNull PolicySigningCallback callback) {
    KoinJavaComponent.get(PolicySigningHelper.class).removeListener(callback);
  }
}
