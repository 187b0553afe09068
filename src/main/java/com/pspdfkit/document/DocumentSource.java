package com.pspdfkit.document;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Where a document is read from: the paths of its files, and the password that opens it, if any.
 */
public class DocumentSource {

    @NonNull private final List<String> documentPaths;
    @Nullable private final String password;

    public DocumentSource(@NonNull List<String> documentPaths, @Nullable String password) {
        this.documentPaths = Collections.unmodifiableList(documentPaths);
        this.password = password;
    }

    @NonNull
    public List<String> getDocumentPaths() {
        return documentPaths;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
