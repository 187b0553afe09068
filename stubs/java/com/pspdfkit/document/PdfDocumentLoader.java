package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.jni.NativeDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for the PDF kit's document loader (its native core is not available): reads the PDF
 * the uri names into memory.
 */
public final class PdfDocumentLoader {

    private PdfDocumentLoader() {
    }

    @NonNull
    public static PdfDocument openDocument(@NonNull Context context, @NonNull Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Can't open " + uri);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
            return new PdfDocument(NativeDocument.open(data.toByteArray()));
        }
    }
}
