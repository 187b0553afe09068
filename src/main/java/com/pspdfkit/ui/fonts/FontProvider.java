package com.pspdfkit.ui.fonts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Supplies the fonts that can be picked and resolves a font by name.
 */
public interface FontProvider {

    /**
     * Returns dynamic list of available fonts.
     *
     * @return {@link List} of {@link Font}
     */
    @NonNull
    List<Font> getAvailableFonts();

    /**
     * If it isn't possible to return font with passed name, return {@code null}.
     *
     * @return {@link Font} or {@code null}
     */
    @Nullable
    Font getFontByName(@Nullable String name);
}
