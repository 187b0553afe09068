/*
 * Abstract callback that receives a PrivacyResult through its single onResult method.
 */
package com.lanrilor.privacy

abstract class PrivacyResultCallback {
    abstract fun onResult(result: PrivacyResult)
}
