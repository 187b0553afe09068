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
}
