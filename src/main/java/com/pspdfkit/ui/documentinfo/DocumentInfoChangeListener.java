/*
 * Declares one callback, onDocumentInfoChangesSaved, which receives the affected PdfDocument.
 */
package com.pspdfkit.ui.documentinfo;

import androidx.annotation.NonNull;

import com.pspdfkit.document.PdfDocument;

public interface DocumentInfoChangeListener {

    void onDocumentInfoChangesSaved(@NonNull PdfDocument document);

}
