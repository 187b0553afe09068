/*
 * Holds the log tag for restriction policy messages.
 */
package com.lanrilor.core.compliance

private const val TAG = "AWRestrictionPolicies"
