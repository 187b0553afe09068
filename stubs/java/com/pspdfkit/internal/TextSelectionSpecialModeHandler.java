// Stand-in for the PDF kit's text selection mode handler (the renderer UI's text selection mode, not rebuilt): only its type, the text selection controller it is.
package com.pspdfkit.internal;

import com.pspdfkit.ui.special_mode.controller.TextSelectionController;

public abstract class TextSelectionSpecialModeHandler implements TextSelectionController {
}
