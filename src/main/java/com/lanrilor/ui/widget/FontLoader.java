package com.lanrilor.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;

import com.lanrilor.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from assets
 **/
class FontLoader
{
    /**
     * Cache keyed by asset path and shared by all callers; each access holds its lock.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    /**
     * Loads the typeface at a specified path in the asset directory.
     *
     * @param assetDirPath path of the font file in the asset directory
     * @return Typeface object for the specified file.
     */
    static Typeface loadTypeface(Context context, String assetDirPath)
    {
        synchronized (typefaceCache)
        {
            // containsKey is used instead of a null check so a stored null is not loaded again.
            if (!typefaceCache.containsKey(assetDirPath))
            {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), assetDirPath);
                typefaceCache.put(assetDirPath, tf);
            }

            return typefaceCache.get(assetDirPath);
        }
    }

    /**
     * Resolve the typeface based on a given style (which corresponds to a typeface)
     *
     * @param typefaceStyle value corresponding to the font style
     * @return The Typeface or null if the resolution failed.
     */
    static Typeface resolveTypeface(Context context, int typefaceStyle)
    {
        Typeface typeface = null;
        
        String typefaceFileName = "";

        switch (typefaceStyle)
        {
            case 1:
                typefaceFileName = "Roboto-Bold.ttf";
                break;
            case 2:
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                break;
            case 3:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    typefaceFileName = "Roboto-Medium.ttf";
                }
                else
                {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                }
                break;
            case 4:
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                break;
            default:
                // Unknown styles resolve to no typeface.
                break;
        }

        try
        {
            // Only asset styles reach this point with a file name; a load failure is logged and
            // null is returned rather than thrown.
            if (typeface == null && (!TextUtils.isEmpty(typefaceFileName)))
            {
                typeface = loadTypeface(context, typefaceFileName);
            }
        }
        catch (Exception e)
        {
            AppLog.error("Could not get typeface: " + e.getMessage());
        }

        return typeface;
    }

}
