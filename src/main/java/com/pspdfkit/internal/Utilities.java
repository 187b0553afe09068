package com.pspdfkit.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.signatures.SignatureManager;
import com.pspdfkit.signatures.signers.FormFieldSigner;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small helpers of the kit's UI.
 */
public final class Utilities {

    private Utilities() {
    }

    /** The identifier the signer is registered under with the SignatureManager, or null when it isn't registered. */
    @Nullable
    public static String getSignerIdentifier(@NonNull FormFieldSigner signer) {
        for (Map.Entry<String, FormFieldSigner> entry : SignatureManager.getSigners().entrySet()) {
            if (entry.getValue() == signer) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The resource entry names of the ids, e.g. "[pspdf__a, pspdf__b]". */
    @NonNull
    public static String getResourceEntryNames(@NonNull List<Integer> ids, @NonNull Context context) {
        List<String> names = new ArrayList<>(ids.size());
        for (int id : ids) {
            names.add(context.getResources().getResourceEntryName(id));
        }
        return names.toString();
    }

    /** Whether the screen is at least the given width in dp. */
    public static boolean isScreenWidthAtLeast(@NonNull Context context, int widthDp) {
        return context.getResources().getConfiguration().screenWidthDp >= widthDp;
    }

    /** Disposes the subscription unless there is none or it is disposed already. */
    public static void safelyDispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Whether the page stands alone in dual page mode: the first page when it is always single (a cover), or the last
     * page when it would start a spread that has no second page.
     */
    public static boolean isSinglePage(int pageIndex, boolean firstPageAlwaysSingle, int pageCount) {
        if (pageIndex == 0 && firstPageAlwaysSingle) {
            return true;
        }
        return pageIndex == pageCount - 1 && startsSpread(pageIndex, firstPageAlwaysSingle);
    }

    /**
     * Whether the page is on the left of its spread: the first page of a spread, or the second one when the document is
     * bound on its right edge.
     */
    public static boolean isLeftPage(int pageIndex, boolean firstPageAlwaysSingle, boolean rightEdgeBinding) {
        return startsSpread(pageIndex, firstPageAlwaysSingle) != rightEdgeBinding;
    }

    /** Spreads are pages 0-1, 2-3 ..., or 1-2, 3-4 ... after a single first page. */
    private static boolean startsSpread(int pageIndex, boolean firstPageAlwaysSingle) {
        return pageIndex % 2 == (firstPageAlwaysSingle ? 1 : 0);
    }
}
