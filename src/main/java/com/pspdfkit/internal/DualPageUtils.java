package com.pspdfkit.internal;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

/**
 * Rules of the dual page mode, where pages are shown in spreads of two.
 */
public final class DualPageUtils {

    private DualPageUtils() {
    }

    /** Pages are shown in spreads of two on a landscape screen, when the document has more than one page. */
    public static boolean isDualPageMode(@NonNull Context context, @NonNull PdfDocument document, @NonNull PdfConfiguration configuration) {
        return document.getPageCount() > 1
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
