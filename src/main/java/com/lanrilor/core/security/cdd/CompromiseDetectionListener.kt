package com.lanrilor.core.security.cdd

/**
 * Interface to listen to results for compromise detection.
 */
interface CompromiseDetectionListener {
  /**
   * Called to deliver result of compromised detection run.
   *
   * @param rulesId ID of the rules used for this run
   * @param checksResult Detection run results. Keys are check IDs and values are detection result.
   * @param errorCode Error code associated with any error that happened during the run
   * @param failedReasonCodes List of reason codes for why checks failed.
   */
  fun onDetectionCompleted(
    rulesId: String,
    checksResult: Map<String, Boolean>,
    errorCode: ErrorCode,
    failedReasonCodes: List<Int>
  )

  /**
   * Called to deliver failure of compromised detection run
   *
   * @param errorCode Error code associated with any error that caused the detection to fail
   */
  fun onDetectionError(errorCode: ErrorCode)
}
