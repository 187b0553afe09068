package com.lanrilor.sdk

/**
 * Marks the visibility of an SDK type for integrating apps (0 internal ... 2 public). A marker
 * only: nothing reads it at run time.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class SdkScope(val scope: Int)
