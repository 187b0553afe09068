// Stand-in for the PDF kit's native core (not available): the thread priority the document library indexes with.
package com.pspdfkit.internal.jni;

public enum NativeThreadPriority {
    VERY_LOW
}
