// Stand-in for the PDF kit's viewer contract (what its PdfActivityImplementation, renderer UI not rebuilt, asks of the screen hosting it).
package com.pspdfkit.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.callbacks.ActivityDocumentListener;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.internal.PdfActivityImplementation;

import java.util.List;

public interface PdfUiContract extends ActivityDocumentListener {

    void setConfiguration(@NonNull PdfActivityConfiguration configuration);

    @NonNull
    PdfActivityConfiguration getConfiguration();

    @NonNull
    PdfActivityImplementation getImplementation();

    /** The viewer fragment of the implementation, null while it has none. */
    @Nullable
    default PdfFragment getPdfFragment() {
        return getImplementation().getFragment();
    }

    @NonNull
    List<Integer> onGenerateMenuItemIds(@NonNull List<Integer> menuItems);
}
