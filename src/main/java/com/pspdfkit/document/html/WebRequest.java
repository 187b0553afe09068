package com.pspdfkit.document.html;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * A resource the page being converted asks for, handed to the {@link HtmlRequestHandler}.
 */
public final class WebRequest {

    @NonNull private final Uri url;

    public WebRequest(@NonNull Uri url) {
        this.url = url;
    }

    @NonNull
    public Uri getUrl() {
        return url;
    }
}
