// Stand-in for the PDF kit's native core (not available): a document with its metadata and password, as the document library enqueues it; nothing reads it.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NativeLibraryDocumentDescriptor {

    /** The third argument is always passed as null by the kit; its type isn't known here. */
    public NativeLibraryDocumentDescriptor(@NonNull NativeDocumentDescriptor descriptor, @Nullable byte[] metadata, @Nullable Object unused,
            @Nullable String password) {
    }
}
