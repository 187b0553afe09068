/*
 * Asks a server whether a signed policy certificate exists for this app and device, and reduces
 * the answer to one of three integer codes. call builds an HMAC header from the stored package
 * name, device id and the data model's token, then sends the check message. It stores and
 * validates any returned certificate chain through the helper.
 */
package com.lanrilor.bizlib.policysigning;

import android.content.SharedPreferences;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;

import java.net.MalformedURLException;
import java.util.concurrent.Callable;

import org.koin.java.KoinJavaComponent;

public class PolicySigningHandler implements Callable<Integer> {
  public static final int RESULT_ACCEPTED = 1;
  public static final int RESULT_REJECTED = 0;
  public static final int RESULT_ERROR = -1;
  private static final String TAG = "PolicySigningStateChecker";
  private final SDKDataModel dataModel;
  /**
   * Set on each call whose response is OK. A non-OK response returns before this assignment, so
   * the previous value stays.
   */
  private PolicySigningCertificate certificateResponse;

  public PolicySigningHandler() {
    dataModel = KoinJavaComponent.get(SDKDataModel.class);
  }

  /**
   * Missing preference keys fall back to empty strings, so the header is still built with an empty
   * package name or device id.
   */
  private HMACHeader createHmacHeader() {
    SharedPreferences sharedPreferences = SDKContextHolder.getInstance().getConsolePreferences();
    final String packageName = sharedPreferences.getString("package_name", "");
    final String deviceId = sharedPreferences.getString("device_uid", "");
    return new HMACHeader(dataModel.getHmacToken(), packageName, deviceId);
  }

  public Integer call() throws Exception {
    // The message comes from Koin, not from new, so Koin chooses which instance is sent.
    PolicySigningCheckMessage message = KoinJavaComponent.get(PolicySigningCheckMessage.class);
    try {
      message.setHMACHeader(createHmacHeader());
      message.send();
      if (!message.isResponseOk()) {
        return RESULT_ERROR;
      }
      certificateResponse = message.getCertificate();
      // A 200 reply with a null or unparsable body makes certificateResponse null and returns
      // RESULT_ERROR here. Only MalformedURLException is caught.
      if (certificateResponse == null) {
        return RESULT_ERROR;
      }
      // A parsed reply without a certificate counts as a refusal, which is a separate code from
      // the error cases above.
      if (!certificateResponse.isContainsCertificate()) {
        return RESULT_REJECTED;
      }
      // The chain is stored first because validateCertificateChain takes no chain argument. The
      // helper is fetched from Koin again for each step.
      KoinJavaComponent.get(PolicySigningHelper.class).storeCertificateChain(certificateResponse.getX509Chain(), certificateResponse.getX509ContentType(), certificateResponse.getCertificateStringEncoding());
      if (KoinJavaComponent.get(PolicySigningHelper.class).validateCertificateChain() == PolicySigningResult.SUCCESS) {
        return RESULT_ACCEPTED;
      } else {
        return RESULT_ERROR;
      }
    } catch (MalformedURLException e) {
      // After logging, control falls through to the final RESULT_ERROR return.
      LanriLorLog.error(TAG + ": There was an exception in " + TAG + " ", e);
    }

    return RESULT_ERROR;
  }
}
