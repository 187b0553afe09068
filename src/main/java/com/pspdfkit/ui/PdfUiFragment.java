/*
 * Hosts the PDF user interface inside a fragment by handing almost every lifecycle, menu,
 * back-press and activity-result callback to a PdfActivityImplementation built in onCreateView.
 * The nested FragmentHost gives that implementation the child fragment manager, the fragment
 * arguments as its PDF parameters, and a FrameLayout to put the PDF view in. A configuration set
 * before the view exists is held as pending and written into the arguments and saved state at view
 * creation. A later configuration goes straight to the implementation, which can call back through
 * the host to rebuild itself. The forwarding callbacks use implementation, which is first set in
 * onCreateView. The PdfUiContract document callbacks are empty defaults for subclasses to
 * override.
 */
package com.pspdfkit.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.PublicApi;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.SaveOptions;
import com.pspdfkit.internal.PdfFragmentHost;
import com.pspdfkit.internal.PdfActivityImplementation;
import com.pspdfkit.internal.Preconditions;

import java.util.List;

/**
 * A fragment hosting the PDF user interface.
 *
 * <p>The fragment contains the {@link PdfFragment} view and further elements, depending on the
 * configuration (see {@link PdfActivityConfiguration} for details).
 *
 * <p>Use {@link #setConfiguration(PdfActivityConfiguration)} to adjust fragment configuration.
 *
 * <p>The hosting activity has to be an {@link androidx.appcompat.app.AppCompatActivity}.
 */
@PublicApi
public class PdfUiFragment extends Fragment implements PdfUiContract {

    /**
     * Key under which the PdfFragment's own state is put into the outgoing saved state, apart from
     * the implementation's state.
     */
    private static final String fragmentStateKey = "PdfActivity.ConfigurationChanged.FragmentState";

    /**
     * Created with the fragment and kept across implementation rebuilds, so each new
     * implementation gets the same host.
     */
    @NonNull
    private final FragmentHost host = new FragmentHost(this);
    /**
     * Configuration set before onCreateView; only the last one set is kept, and it is cleared once
     * applied.
     */
    @Nullable
    private PdfActivityConfiguration pendingConfiguration;

    /**
     * Root view returned from onCreateView; the host's setPdfView swaps its single child.
     */
    private FrameLayout container;
    /**
     * First assigned in onCreateView and replaced by recreateImplementation.
     */
    private PdfActivityImplementation implementation;

    @NonNull
    private Bundle requirePdfParameters() {
        final Bundle pdfParameters = host.getPdfParameters();
        if (pdfParameters == null) {
            throw new IllegalStateException(
                    "PdfUiFragment was not initialized with proper arguments!");
        }
        return pdfParameters;
    }

    /**
     * Replaces the implementation while keeping its state and document: save the state, retire the
     * PdfFragment, destroy the old one, then build a new one and drive it to resumed.
     */
    private void recreateImplementation() {
        final Bundle activityState = new Bundle();
        implementation.onSaveInstanceState(activityState, true, true);
        // The state is put into the arguments under "activityState" because the new
        // implementation's onCreate is given null.
        requirePdfParameters().putBundle("activityState", activityState);

        // Hands the current document over through the static retainedDocument field before the old
        // implementation is destroyed.
        PdfActivityImplementation.retainedDocument = implementation.getDocument();

        final PdfFragment fragment = implementation.getFragment();
        if (fragment != null) {
            // commitNow removes the old PdfFragment synchronously, so it is gone before the new
            // implementation starts.
            host.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        }

        // Old implementation is taken down in lifecycle order; the new one goes through create,
        // start and resume, as if the fragment were already resumed.
        implementation.onPause();
        implementation.onStop();
        implementation.onDestroy();

        implementation = new PdfActivityImplementation((AppCompatActivity) requireActivity(), this,
                host);
        implementation.onCreate(null);
        implementation.onStart();
        implementation.onResume();
    }

    /**
     * Forwards back presses to the {@link PdfActivityImplementation} which may want to intercept the
     * back press.
     *
     * <p>Call this from the {@link PdfUiFragment}'s client if your activity wants to intercept the
     * back press as well.
     *
     * @return True if the back press was intercepted, false otherwise.
     */
    public boolean handleBackPressed() {
        // Returns false before onCreateView has created an implementation.
        return implementation != null && implementation.onBackPressed();

    }

    /** @deprecated @see {@link #setConfiguration(PdfActivityConfiguration)} */
    @Deprecated
    public void reloadConfiguration(@NonNull final PdfActivityConfiguration configuration) {
        setConfiguration(configuration);
    }

    /**
     * @deprecated Use {@link #requirePdfFragment()} instead to retrieve the {@link PdfFragment}.
     */
    @Deprecated
    public void attachPdfView(@NonNull final View view) {
        host.setPdfView(view);
    }

    /**
     * Changes the configuration. If the view has not been created yet, the configuration is kept
     * until then.
     * @see {@link PdfActivityImplementation}
     */
    @Override
    public void setConfiguration(@NonNull final PdfActivityConfiguration configuration) {
        Preconditions.checkNotNull(configuration, "configuration");

        // Once the view exists the change goes to the implementation; before that it waits in
        // pendingConfiguration.
        if (implementation != null) {
            implementation.setConfiguration(configuration);
        } else {
            pendingConfiguration = configuration;
        }
    }

    /**
     * Provides the current configuration for this fragment.
     *
     * @return A configuration object containing the start parameters for this fragment.
     */
    @Override
    @NonNull
    public PdfActivityConfiguration getConfiguration() {
        // Looks in order at the live implementation, then the pending configuration, then the
        // "PSPDF.Configuration" entry in the arguments, failing if that entry is missing.
        if (implementation != null) {
            return implementation.getConfiguration();
        } else if (pendingConfiguration != null) {
            return pendingConfiguration;
        } else {
            PdfActivityConfiguration conf = requirePdfParameters()
                    .getParcelable("PSPDF.Configuration");
            Preconditions.checkState(conf != null,
                    "PdfConfiguration may not be null!");
            return conf;
        }
    }

    /** Returns internal implementation of this fragment. */
    @Override
    @NonNull
    public PdfActivityImplementation getImplementation() {
        return implementation;
    }

    @Deprecated
    @NonNull
    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) requireActivity();
    }

    @Deprecated
    @Nullable
    public Bundle getPdfParameters() {
        return host.getPdfParameters();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        implementation.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        implementation.onCreateOptionsMenu(menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // A fresh implementation is built each time the view is created.
        implementation = new PdfActivityImplementation((AppCompatActivity) requireActivity(), this,
                host);
        // Starts empty; the PDF view is added later through the host's setPdfView.
        this.container = new FrameLayout(requireContext());

        if (pendingConfiguration != null) {
            // The pending configuration is written into the arguments and saved state before
            // onCreate, so the implementation starts with it; clearing it lets getConfiguration
            // read from the implementation.
            PdfActivityImplementation.applyConfigurationToParamsAndState(pendingConfiguration,
                    requirePdfParameters(), savedInstanceState);
            pendingConfiguration = null;
        }

        implementation.onCreate(savedInstanceState);
        // Needed so the menu callbacks below reach this fragment and can be forwarded.
        setHasOptionsMenu(true);
        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        implementation.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Result comes only from the implementation; the superclass is not consulted.
        return implementation.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        implementation.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        implementation.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        implementation.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the implementation's state first, then the PdfFragment's state under
        // fragmentStateKey when a PdfFragment exists.
        implementation.onSaveInstanceState(outState);

        // Save the PDF fragment's state.
        if (getPdfFragment() != null) {
            outState.putParcelable(fragmentStateKey, getPdfFragment().getState());
        }
    }

    @Override
    public void onSetActivityTitle(@NonNull PdfActivityConfiguration configuration,
            @Nullable PdfDocument document) {
        // Only the document is passed on; the title is set by the implementation.
        implementation.onSetActivityTitle(document);
    }

    @Override
    public void onStart() {
        super.onStart();
        implementation.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        implementation.onStop();
    }

    @Override
    public boolean onDocumentClick() {
        // Default reports the click as not handled.
        return false;
    }

    @Override
    public void onDocumentLoadFailed(@NonNull Throwable exception) {}

    @Override
    public void onDocumentLoaded(@NonNull PdfDocument document) {}

    @Override
    public boolean onDocumentSave(@NonNull PdfDocument document, @NonNull SaveOptions saveOptions) {
        return true;
    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument document) {}

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable exception) {}

    @Override
    public void onDocumentSaved(@NonNull PdfDocument document) {}

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex,
            float scaleFactor) {}

    @Override
    @NonNull
    public List<Integer> onGenerateMenuItemIds(@NonNull List<Integer> menuItems) {
        // Default keeps the given menu item ids unchanged.
        return menuItems;
    }

    @Override
    public void onPageChanged(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {}

    @Override
    public boolean onPageClick(@NonNull PdfDocument document, int pageIndex,
            @Nullable MotionEvent event, @Nullable PointF pagePosition,
            @Nullable Annotation clickedAnnotation) {
        // Default reports the page click as not handled.
        return false;
    }

    @Override
    public void onPageUpdated(@NonNull PdfDocument document, @IntRange(from = 0) int pageIndex) {}

    @Override
    public void onUserInterfaceVisibilityChanged(boolean visible) {}

    /**
     * Adapter through which the implementation reaches this fragment; static with an explicit
     * owner rather than an inner class.
     */
    private static class FragmentHost implements PdfFragmentHost {

        @NonNull
        private final PdfUiFragment owner;

        FragmentHost(@NonNull PdfUiFragment owner) {
            this.owner = owner;
        }

        @Override
        @NonNull
        public FragmentManager getFragmentManager() {
            // Child fragment manager, so the PdfFragment is nested inside this fragment.
            return owner.getChildFragmentManager();
        }

        @Override
        @Nullable
        public Bundle getPdfParameters() {
            // The fragment arguments serve as the PDF parameters, so anything put into them, such
            // as "activityState", goes with the arguments.
            return owner.getArguments();
        }

        @Override
        public void performApplyConfiguration(
                @NonNull PdfActivityConfiguration configuration) {
            // Applies a configuration by rebuilding the whole implementation rather than updating
            // it in place.
            owner.recreateImplementation();
        }

        @Override
        public void setPdfView(@NonNull View view) {
            // Clears the container first so it holds only the latest PDF view.
            owner.container.removeAllViews();
            owner.container.addView(view);
        }
    }

}
