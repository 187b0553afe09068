/*
 * Resolves the display text for a text id. The host thread's translation comes first, then a
 * string resource, then the id itself. The resource comes from the host thread's context, or from
 * the wrapper's context when the thread is null. The three-argument entry points all delegate to
 * translateWithDefault. translateView delegates to setTranslatedText, which resolves resources
 * through the view's own context.
 */
package com.mideria.i18n;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;

/**
 * Texts of the workflow screens: the MyID server's translation of a text id when the engine has
 * one, else the screen's own string resource, else the text id.
 */
public final class TranslateHelper {

    private TranslateHelper() {
    }

    /**
     * With a null host thread the wrapper's context is used, and that context may itself be null.
     */
    private static Context context(HostThread hostThread) {
        return hostThread != null ? hostThread.getContext() : HostThreadWrapper.getInstance().getContext();
    }

    /** The server's translation, or null. */
    public static String translateWithoutFallback(HostThread hostThread, String key) {
        // Without a host thread there is never a translation, so every caller takes its fallback.
        return hostThread != null ? hostThread.getTranslation(key) : null;
    }

    public static String translate(HostThread hostThread, String key) {
        String translation = translateWithoutFallback(hostThread, key);
        // With no translation the id is shown as is, e.g. "891503".
        return translation != null ? translation : key;
    }

    public static String translate(HostThread hostThread, String key, int defaultResId) {
        return translateWithDefault(hostThread, key, defaultResId);
    }

    public static String translateWithDefault(HostThread hostThread, String key, int defaultResId) {
        String translation = translateWithoutFallback(hostThread, key);
        if (translation != null) {
            return translation;
        }
        Context context = context(hostThread);
        // Without a context no resource is reachable, so the id itself is returned, e.g.
        // "2000022".
        return context != null ? context.getString(defaultResId) : key;
    }

    public static String translateOrDefault(HostThread hostThread, String key, int defaultResId) {
        return translateWithDefault(hostThread, key, defaultResId);
    }

    public static String getTranslation(HostThread hostThread, String key, int defaultResId) {
        return translateWithDefault(hostThread, key, defaultResId);
    }

    /** Sets the text of a text view, or the description of any other view. */
    public static void setTranslatedText(View view, HostThread hostThread, String key, int defaultResId) {
        String translation = translateWithoutFallback(hostThread, key);
        // Unlike translateWithDefault, the resource comes from the view's own context, so the id
        // itself is never shown here.
        String text = translation != null ? translation : view.getContext().getString(defaultResId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            // Views that aren't text views get the text as their accessibility description.
            view.setContentDescription(text);
        }
    }

    public static void translateView(View view, HostThread hostThread, String key, int defaultResId) {
        setTranslatedText(view, hostThread, key, defaultResId);
    }
}
