/*
 * Declares a log tag that is visible only within this file.
 */
package com.lanrilor.core.compliance.policy

private const val TAG = "CompromisedProtection"
