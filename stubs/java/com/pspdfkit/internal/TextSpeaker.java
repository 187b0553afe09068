// Stand-in for the PDF kit's reading aloud of selected text (its renderer UI's speech output, not rebuilt): speaks nothing.
package com.pspdfkit.internal;

import android.content.Context;

import androidx.annotation.NonNull;

public final class TextSpeaker {

    private TextSpeaker() {
    }

    /** Reads the text aloud. */
    public static void speak(@NonNull Context context, @NonNull String text) {
    }

    /** Stops reading aloud. */
    public static void stop() {
    }
}
