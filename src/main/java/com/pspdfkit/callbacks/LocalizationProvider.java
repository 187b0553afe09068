package com.pspdfkit.callbacks;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import java.util.Locale;

/**
 * Interface for providing localizations of UI terms.
 */
public interface LocalizationProvider {

    /**
     * Returns a string based on a key and a locale.
     *
     * @param context Context used to resolve the string.
     * @param stringKey The key for the requested string.
     * @param locale The requested locale.
     * @param targetView Optional View for which the text will be set.
     *
     * @return A localized string.
     */
    @NonNull
    String getLocalizedString(@NonNull Context context, @StringRes int stringKey, @NonNull Locale locale, @Nullable View targetView);


    /**
     * Returns a string based on a key, locale and formatting arguments.
     *
     * @param context Context used to resolve the string.
     * @param stringKey The key for the requested string.
     * @param locale The requested locale.
     * @param targetView Optional View for which the text will be set.
     * @param args Arguments in the order they must appear in the localized string.
     *
     * @return A localized string.
     */
    @NonNull
    String getLocalizedStringWithArgs(@NonNull Context context, @StringRes int stringKey, @NonNull Locale locale, @Nullable View targetView, Object ... args);

    /**
     * Returns a quantity string based on a key, locale and formatting arguments.
     *
     * @param context Context used to resolve the string.
     * @param pluralSelectorStringKey The key for the plural string.
     * @param selectorTarget An integer value used as a selector for which quantity string to be picked.
     * @param locale The requested locale.
     * @param targetView Optional View for which the text will be set.
     * @param args Arguments in the order they must appear in the localized string.
     *
     * @return A localized string.
     */
    @NonNull
    String getLocalizedQuantityString(@NonNull Context context, @PluralsRes int pluralSelectorStringKey, @NonNull Locale locale, @Nullable View targetView, int selectorTarget, Object ... args);
}
