/*
 * Wraps the native form document in a new FormManagerImpl and returns it as a FormProvider.
 */
package com.pspdfkit.forms;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.FormProvider;
import com.pspdfkit.internal.NativeFormDocument;

public class FormManagerFactory {
    public static FormProvider create(@NonNull NativeFormDocument document) {
        return new FormManagerImpl(document);
    }
}
