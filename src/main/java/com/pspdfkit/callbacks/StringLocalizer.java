/*
 * Resolves UI strings from the given Context's resources. Each method first rejects a null context
 * with IllegalArgumentException, then delegates to Context.getString or
 * Resources.getQuantityString. The locale and view parameters are never read, so results follow
 * the context's own configuration, not the requested locale.
 */
package com.pspdfkit.callbacks;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import java.util.Locale;

/**
 * Simple implementation of a string localization provider based on standard Android string
 * resources.
 */
public final class StringLocalizer implements LocalizationProvider {

    @Override
    @NonNull
    public String getLocalizedString(@NonNull final Context context, @StringRes final int stringKey, @NonNull final Locale locale, @Nullable final View view) {
        // Turns a null context into an IllegalArgumentException rather than a NullPointerException
        // at the resource lookup.
        if (context == null) {
            throw new IllegalArgumentException("getLocalizedString called with null context!");
        }
        return context.getString(stringKey);
    }

    @Override
    @NonNull
    public String getLocalizedStringWithArgs(@NonNull final Context context, @StringRes final int stringKey, @NonNull final Locale locale, @Nullable final View view, final Object ... args) {
        if (context == null) {
            throw new IllegalArgumentException("getLocalizedString called with null context!");
        }
        // getString applies String.format rules: a resource "%1$d pages" with args {3} gives "3
        // pages".
        return context.getString(stringKey, args);
    }

    @Override
    @NonNull
    public String getLocalizedQuantityString(@NonNull final Context context, @PluralsRes int pluralSelectorStringKey, @NonNull final Locale locale, @Nullable final View view, final int quantity, final Object ... args) {
        if (context == null) {
            throw new IllegalArgumentException("getLocalizedQuantityString called with null context!");
        }
        // The quantity only selects the plural form and is not added to args. With one="%d page",
        // other="%d pages", quantity 2 and args {2}, the result is "2 pages".
        return context.getResources().getQuantityString(pluralSelectorStringKey, quantity, args);
    }
}
