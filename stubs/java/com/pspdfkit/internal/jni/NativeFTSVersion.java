// Stand-in for the PDF kit's native core (not available): the full-text search version the document library asks for.
package com.pspdfkit.internal.jni;

public enum NativeFTSVersion {
    HIGHEST_AVAILABLE
}
