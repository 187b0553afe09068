// Stand-in for the PDF kit's native core (not available): a document by its file paths, as the document library enqueues it; nothing reads it.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class NativeDocumentDescriptor {

    /** The second argument is always passed as null by the kit; its type isn't known here. */
    public NativeDocumentDescriptor(@NonNull ArrayList<String> documentPaths, @Nullable Object unused) {
    }
}
