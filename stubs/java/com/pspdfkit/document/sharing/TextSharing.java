// Stand-in for the PDF kit's sharing of content with other apps (its renderer UI, not rebuilt): shares nothing.
package com.pspdfkit.document.sharing;

import android.content.Context;

import androidx.annotation.NonNull;

public final class TextSharing {

    private TextSharing() {
    }

    /** Offers the text to other apps. */
    public static void shareText(@NonNull Context context, @NonNull String text) {
    }
}
