/*
 * Holds an app's type, signature validity, installed flag and installer-source result.
 */
package com.lanrilor.util

data class ApplicationInformation(
    var applicationType: ApplicationType,
    var signatureValidity: SignatureValidity,
    var appInstalled: Boolean,
    var installerSourceValid: Boolean = true
)
