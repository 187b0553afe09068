// Stand-in for the PDF kit's page renderer: renders nothing; each request gets a blank bitmap of its size.
package com.pspdfkit.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import io.reactivex.Single;

public final class PageRenderer {

    private PageRenderer() {
    }

    @NonNull
    public static Single<Bitmap> renderPage(@NonNull PageRenderRequest request) {
        return Single.fromCallable(() -> Bitmap.createBitmap(request.width, request.height, Bitmap.Config.ARGB_8888));
    }
}
