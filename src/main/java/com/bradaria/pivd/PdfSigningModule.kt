@file:JvmName("PdfSigningModule")

package com.bradaria.pivd

import com.bradaria.pivd.pdfSigning.SessionProvider
import com.bradaria.pivd.pdfSigning.YubikeySigner
import java.lang.ref.WeakReference
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module that provides a YubikeySigner instance.
 * This module should be plugged into the application for providing a way to
 * leverage the YubikeySigner for PDF signing.
 *
 * Composes the YubikeySigner for injection by Koin.
 * The YubikeySigner leverages the PSPDFKit SDK for signing PDFs.
 */
private val module = module {
    // Each request builds a new signer from the three parameters passed in that order. The session
    // provider is wrapped weakly, so the caller must keep its own strong reference while signing
    // runs.
    factory { (displayName: String, slotId: Int, yubikeySession: SessionProvider) ->
        YubikeySigner(displayName, slotId, WeakReference(yubikeySession))
    }
}

/**
 * Starter method that allows other modules to import the YubikeySigner
 * capability
 */
fun getModule(): Module = module
