// Stand-in for the PDF kit's native core (not available): receives the previews and the pages found by a full-text library query.
package com.pspdfkit.internal.jni;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class NativeDocumentLibraryQueryResultHandler {

    public abstract void previewHandler(@NonNull NativeDocumentLibraryQuery query, @NonNull ArrayList<NativeDocumentLibraryPreviewResult> previewResults);

    public abstract void successHandler(@NonNull NativeDocumentLibraryQuery query, @NonNull HashMap<String, HashSet<Long>> pageIndexesPerUid);
}
