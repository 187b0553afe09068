/*
 * Declares a log tag that, being private, is visible only inside this file.
 */
package com.lanrilor.certpinning.service

private const val TAG = "TSHandler"
