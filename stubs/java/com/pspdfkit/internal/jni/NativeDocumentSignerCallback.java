package com.pspdfkit.internal.jni;

/*
 * Stand-in for the PDF kit's native core (not available as a library): only the members the
 * kit's Java layer calls.
 */
import java.util.ArrayList;

public abstract class NativeDocumentSignerCallback {

    public abstract void complete(NativeDocumentSignerStatus status, NativeDataSink dataSink, String errorMessage, ArrayList<Long> ltvChunks);
}
