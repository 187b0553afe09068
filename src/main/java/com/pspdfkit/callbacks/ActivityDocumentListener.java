package com.pspdfkit.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;

/**
 * Extension of the {@link DocumentListener} callback with activity related events.
 */
public interface ActivityDocumentListener extends DocumentListener {

    /**
     * Called when the activity title should be set.
     *
     * @param configuration The configuration used to launch the activity.
     * @param document The currently open PDF document.
     */
    void onSetActivityTitle(@NonNull PdfActivityConfiguration configuration, @Nullable PdfDocument document);

    /**
     * Called when user interface visibility status has been changed.
     *
     * @param visible represent the visibility of user interface. If the value is true, it means that
     *                the user interface is visible. On the contrary, if the value is false, it means
     *                that the user interface is hidden.
     */
    void onUserInterfaceVisibilityChanged(boolean visible);
}
