// Stand-in for the PDF kit's renderer: the provider of matrix drawables drawn over rendered pages; only the member the thumbnail adapter calls.
package com.pspdfkit.ui.drawable;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.PdfDocument;

import java.util.List;

public abstract class PdfDrawableProvider {

    @Nullable
    public abstract List<MatrixDrawable> getDrawablesForPage(@NonNull Context context, @NonNull PdfDocument document, int pageIndex);
}
