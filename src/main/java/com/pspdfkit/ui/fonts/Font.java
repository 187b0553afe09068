package com.pspdfkit.ui.fonts;

import androidx.annotation.NonNull;

/**
 * A font a font provider offers, known by its name.
 */
public final class Font {

    @NonNull private final String name;

    public Font(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }
}
