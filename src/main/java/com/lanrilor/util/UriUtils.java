/*
 * Turns a URL's query string into a list of name/value pairs using Android's Uri parser.
 */
package com.lanrilor.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class UriUtils {
    public static final String TAG = "UriUtility";

    private UriUtils(){

    }
    public static List<Pair<String, String>> parseQueryParameters(String url){
        List<Pair<String,String>> nameValueList = new ArrayList<Pair<String, String>>();
        // Null or empty input yields an empty list, never null.
        if(TextUtils.isEmpty(url)){
            return nameValueList;
        }

        Uri uri = Uri.parse(url);
        try {
            // getQueryParameterNames throws UnsupportedOperationException for non-hierarchical
            // URIs such as mailto:, caught below so the caller still gets a list.
            Set<String> args = uri.getQueryParameterNames();
            if (args.size() == 0) {
                return nameValueList;
            }

            for (String key : args) {
                // getQueryParameter returns the first decoded value, so ?a=1&a=2 adds only (a, 1),
                // once per distinct name.
                Pair<String, String> nameValuePairs = new Pair<String, String>(key, uri.getQueryParameter(key));
                nameValueList.add(nameValuePairs);
            }
        }catch(UnsupportedOperationException ex){
            Log.e(TAG, "Exception while parsing parameters from uri" + ex);
        }
        return nameValueList;
    }

}
