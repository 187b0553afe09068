// Stand-in for the PDF kit's viewer implementation (the PdfActivity/PdfUiFragment logic of its renderer UI, not rebuilt): keeps the configuration; it loads no document and adds no PdfFragment, menu or view.
package com.pspdfkit.internal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PdfUiContract;

public class PdfActivityImplementation {

    private static final String CONFIGURATION = "PSPDF.Configuration";

    /** The document handed from one implementation to its replacement. */
    @Nullable public static PdfDocument retainedDocument;

    @NonNull private final PdfFragmentHost host;
    @Nullable private PdfActivityConfiguration configuration;

    public PdfActivityImplementation(@NonNull AppCompatActivity activity, @NonNull PdfUiContract contract,
            @NonNull PdfFragmentHost host) {
        this.host = host;
    }

    /** Puts the configuration into the start parameters, where the implementation reads it. */
    public static void applyConfigurationToParamsAndState(@NonNull PdfActivityConfiguration configuration,
            @NonNull Bundle pdfParameters, @Nullable Bundle savedInstanceState) {
        pdfParameters.putParcelable(CONFIGURATION, configuration);
    }

    @Nullable
    public PdfDocument getDocument() {
        return null;
    }

    @Nullable
    public PdfFragment getFragment() {
        return null;
    }

    @Nullable
    public PdfActivityConfiguration getConfiguration() {
        if (configuration == null && host.getPdfParameters() != null) {
            configuration = host.getPdfParameters().getParcelable(CONFIGURATION);
        }
        return configuration;
    }

    public void setConfiguration(@NonNull PdfActivityConfiguration configuration) {
        this.configuration = configuration;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /** Saves nothing, whatever the two flags select. */
    public void onSaveInstanceState(@NonNull Bundle outState, boolean flag1, boolean flag2) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    public void onCreateOptionsMenu(@NonNull Menu menu) {
    }

    public void onPrepareOptionsMenu(@NonNull Menu menu) {
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return false;
    }

    public void onSetActivityTitle(@Nullable PdfDocument document) {
    }
}
