/*
 * Signals that RevocationChecker was used before being initialized.
 */
package com.lanrilor.revocationcheck

class CheckerInitializationException : Exception("RevocationChecker must be initialized")
