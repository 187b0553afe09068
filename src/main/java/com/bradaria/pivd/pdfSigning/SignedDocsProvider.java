package com.bradaria.pivd.pdfSigning;

import androidx.core.content.FileProvider;

/**
 * FileProvider for the signed PDF files.
 */
public class SignedDocsProvider extends FileProvider {
}
