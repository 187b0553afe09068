// Stand-in for the PDF kit's viewer host (how its PdfActivityImplementation, renderer UI not rebuilt, reaches the fragment or activity holding it).
package com.pspdfkit.internal;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

public interface PdfFragmentHost {

    @NonNull
    FragmentManager getFragmentManager();

    @Nullable
    Bundle getPdfParameters();

    void performApplyConfiguration(@NonNull PdfActivityConfiguration configuration);

    void setPdfView(@NonNull View view);
}
