package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;

/**
 * <p>
 *  Base class for step by step SDK context creation pipeline.
 * </p>
 */
public abstract class SDKBaseHandler {

  private final String tag = "SDKBaseHandler";
  protected SdkContextOperations dispatcher = new SdkContextOperations();
  protected SDKBaseHandler nextHandler;

  public abstract void handle(SDKDataModel sdkData);

  /**
   * Maps an escrow failure to the error reported to callers: a decryption failure is reported as
   * an unknown format, any other failure as the given fallback code.
   */
  public static LanriLorSDKException escrowError(Exception e, SDKStatusCode fallback) {
    if (e instanceof SDKContextException &&
        ((SDKContextException) e).getErrorCode() == SDKContextException.SDKErrorCode.SDK_DECRYPTION_FAILED) {
      return new LanriLorSDKException(SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT);
    }
    return new LanriLorSDKException(fallback);
  }


  /**
   * Hands the model to the next handler in the chain. When no next handler is set, the chain ends
   * here and nothing further runs. The start time is reset before handing over so a later call on
   * this handler without a new logStart does not measure a stale interval.
   */
  public void proceed(SDKDataModel sdkData) {
    int aSecond = 1000;
    if (startTimeMillis != 0) {
      // Elapsed time since logStart in seconds, for example 2500 ms gives 2.5.
      double duration = (System.currentTimeMillis() - startTimeMillis) / ((double) aSecond);
      String message = "login time take by " + getClass().getSimpleName() + " is " + duration + " seconds";
    }
    if (nextHandler != null) {
      startTimeMillis = 0;
      nextHandler.handle(sdkData);
    }
  }

  private long startTimeMillis;

  protected void logStart(SDKDataModel sdkData) {
    StepListener listener = sdkData.getStepListener();
    if (listener != null) {
      // The reported login index is one more than the value read from the model, and it is written
      // back so each step sees the count so far.
      int stepIndex = sdkData.getStepIndex() + 1;
      sdkData.setStepIndex(stepIndex);
      listener.recordStep(sdkData.getStepCount(), stepIndex, this.getClass().getName());
      // Timing starts only when a listener is attached; otherwise startTimeMillis stays 0 and
      // proceed skips the duration.
      startTimeMillis = System.currentTimeMillis();
    }
  }

  /**
   * StepListener is responsible to collect step by step login data.
   */
  public interface StepListener {
    void recordStep(int phase, int loginIndex, String componentName);
  }

  /**
   * Returns this handler, not the next one, so chained calls all configure links from the same
   * head.
   */
  public SDKBaseHandler setNext(SDKBaseHandler next) {
    this.nextHandler = next;
    return this;
  }


}
