package com.pspdfkit.internal

import com.pspdfkit.utils.PdfLog
import io.reactivex.functions.Consumer

/**
 * Logs a rendition action whose screen annotation could not be resolved.
 */
internal object RenditionErrorHandler : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        PdfLog.e("PSPDFKit.Actions", throwable, "Failed to resolve the screen annotation of a rendition action.")
    }
}
