/*
 * Base holder for a parsed launch link's URI, scheme and action. Its setters are package-private,
 * so only code in this package fills them in.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.net.Uri;

public class LaunchUrlParams {

    private Uri url;

    private String scheme;

    private String action;

    void setUrl(Uri url) {
        this.url = url;
    }

    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String getScheme() {
        return scheme;
    }

    public Uri getUrl() {
        return url;
    }
}
