package com.lanrilor.wha

/**
 * Log tag for this file; no other code in it is shown.
 */
private const val TAG = "WorkerProviderImpl"
