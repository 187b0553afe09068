/*
 * Signals that an empty certificate chain was passed for validation.
 */
package com.lanrilor.revocationcheck

class EmptyCertificateChainException : Exception("The chain to be validated should not be empty")
