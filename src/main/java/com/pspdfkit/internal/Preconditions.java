package com.pspdfkit.internal;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.rendering.PdfRenderOptions;
import com.pspdfkit.document.PdfDocument;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Argument and state checks, plus the small helpers the kit's classes share.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /** Throws IllegalArgumentException naming the argument when it is null. */
    public static <T> T requireArgumentNotNull(@Nullable T argument, @NonNull String name) {
        if (argument == null) {
            throw new IllegalArgumentException("Argument '" + name + "' may not be null.");
        }
        return argument;
    }

    /** Throws IllegalArgumentException with the given message when the argument is null. */
    public static <T> T requireArgumentNotNull(@Nullable T argument, @NonNull String name, @Nullable String message) {
        if (argument == null) {
            throw new IllegalArgumentException(message != null ? message : "Argument '" + name + "' may not be null.");
        }
        return argument;
    }

    public static <T> T requireArgumentNotNullWithMessage(@Nullable T argument, @NonNull String name, @NonNull String message) {
        return requireArgumentNotNull(argument, name, message);
    }

    /** Throws IllegalArgumentException when the string is null or empty. */
    public static String requireArgumentNotEmpty(@Nullable String argument, @NonNull String name) {
        if (argument == null || argument.isEmpty()) {
            throw new IllegalArgumentException("Argument '" + name + "' may not be null or empty.");
        }
        return argument;
    }

    public static void requireArgument(boolean condition, @NonNull String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws NullPointerException with the message when the value is null. */
    public static <T> T requireNotNull(@Nullable T value, @NonNull String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static <T> T checkNotNull(@Nullable T value, @NonNull String message) {
        return requireNotNull(value, message);
    }

    /** Throws NullPointerException with the message when the named value is null. */
    public static <T> T checkNotNull(@Nullable T value, @NonNull String name, @NonNull String message) {
        return requireNotNull(value, message);
    }

    public static void checkState(boolean condition, @NonNull String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing to do: the stream is no longer used.
        }
    }

    /**
     * A colour given without alpha (0xRRGGBB) is made opaque; 0 (no colour) and colours with alpha
     * stay as they are.
     */
    public static int normalizeColor(int color) {
        return color != 0 && (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
    }

    /** Adds the flag to the set when enabled, removes it otherwise. */
    public static <E extends Enum<E>> void setFlag(@NonNull EnumSet<E> flags, @NonNull E flag, boolean enabled) {
        if (enabled) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    @NonNull
    public static <T> ArrayList<T> toArrayList(@NonNull Collection<T> values) {
        return values instanceof ArrayList ? (ArrayList<T>) values : new ArrayList<>(values);
    }

    /**
     * Path of a new, not yet existing file in the app's cache directory, or null when the cache
     * directory can't be used.
     */
    @Nullable
    public static String createTemporaryFilePath(@NonNull Context context, @NonNull String suffix) {
        try {
            File file = File.createTempFile("pspdfkit", suffix, context.getCacheDir());
            if (!file.delete()) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    public static String getTemporaryFilePath(@NonNull Context context, @NonNull String extension) {
        return createTemporaryFilePath(context, "." + extension);
    }

    /** Returns the string resource; the view, when given, is not needed to read it. */
    @NonNull
    public static String getString(@NonNull Context context, @StringRes int resId, @Nullable View view) {
        return context.getString(resId);
    }

    /** The colour with its red, green and blue inverted; its alpha stays. */
    public static int invertColor(int color) {
        return (color & 0xFF000000) | (~color & 0x00FFFFFF);
    }

    /** The options the document's pages are rendered with: the configuration's page background colour and colour inversion. */
    @NonNull
    public static PdfRenderOptions createRenderOptions(@NonNull PdfConfiguration configuration, @NonNull PdfDocument document) {
        return new PdfRenderOptions(configuration.getBackgroundColor(), configuration.isInvertColors());
    }

    /**
     * Whether a progress dialog needs a plain coloured progress drawable because the platform's own
     * doesn't show; no platform this build knows of needs it.
     */
    public static boolean needsColoredProgressDrawable() {
        return false;
    }
}
