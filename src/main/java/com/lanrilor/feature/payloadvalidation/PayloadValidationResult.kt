/*
 * Error code plus payload text; ConfigValidator sets the text only for code 0.
 */
package com.lanrilor.feature.payloadvalidation

data class PayloadValidationResult(val errorCode: Int, val content: String?)
