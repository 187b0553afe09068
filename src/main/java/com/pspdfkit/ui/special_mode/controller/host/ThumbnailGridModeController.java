/*
 * Mode controller that can exit its active mode and also provides a PdfThumbnailGrid.
 */
package com.pspdfkit.ui.special_mode.controller.host;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.PdfThumbnailGrid;

public interface ThumbnailGridModeController extends ActiveModeExitable {

    @NonNull PdfThumbnailGrid getThumbnailGrid();

}
