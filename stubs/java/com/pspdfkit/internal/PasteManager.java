// Stand-in for the PDF kit's annotation paste manager (its renderer UI, not rebuilt): it has nothing to paste.
package com.pspdfkit.internal;

import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import io.reactivex.Completable;

public class PasteManager {

    public boolean canPaste() {
        return false;
    }

    /** Pastes the copied annotations at the point of the page; there are none, so it completes at once. */
    @NonNull
    public Completable paste(@IntRange(from = 0) int pageIndex, @NonNull PointF point) {
        return Completable.complete();
    }
}
