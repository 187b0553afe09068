/*
 * Supplies a RecyclerView with one item per document page, each a FrameLayout holding an ImageView
 * that first shows a page-sized placeholder and is later filled with an asynchronously rendered
 * thumbnail. Binding sets margins and gravity so that, in dual page mode, the two pages of a
 * spread sit flush against each other. It then starts a PageRenderer request whose bitmap is
 * decorated with outline, selection border and rounded background on a background scheduler,
 * turned into a drawable and applied on the main thread. Paints, thumbnail sizes, border ratios
 * and the selected page are shared adapter state read at bind time, so size changes reach only
 * views created or bound afterwards. Clicks are reported through the page index stored on each
 * image view as a tag.
 */
package com.pspdfkit.ui.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.rendering.PdfRenderOptions;
import com.pspdfkit.document.PageBinding;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.CoreModules;
import com.pspdfkit.internal.DualPageUtils;
import com.pspdfkit.internal.PageRenderRequest;
import com.pspdfkit.internal.PageRenderer;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.StrokeOffsetDrawable;
import com.pspdfkit.internal.ThumbnailTheme;
import com.pspdfkit.internal.Utilities;
import com.pspdfkit.ui.PdfThumbnailBar;
import com.pspdfkit.ui.drawable.MatrixDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.PdfLog;
import com.pspdfkit.utils.Size;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class that provides the page thumbnails for the thumbnail grid.
 */
public class ThumbnailGridAdapter extends RecyclerView.Adapter<ThumbnailGridAdapter.ThumbnailViewHolder> {

    private static final String TAG = "PSPDFKit.ThumbnailGrid";

    /**
     * Corner radius, in pixels, for a thumbnail of the configured size; updatePaintMetrics divides
     * it by the thumbnail area, and the transformer multiplies it back by the rendered bitmap
     * area.
     */
    private static final float DEFAULT_BORDER_WIDTH = 15.0f;

    /**
     * Called when the user clicks on a page thumbnail.
     */
    public interface OnPageClickListener {

        /**
         * Called when a thumbnail is clicked.
         *
         * @param clickedView The view that was clicked to trigger the callback.
         * @param pageIndex   the zero-based page index of the clicked page.
         */
        void onPageClick(@NonNull View clickedView, @IntRange(from = 0L) int pageIndex);
    }

    private final Context context;
    private final PdfDocument document;
    private final int pageSpacing;
    @NonNull private final PdfRenderOptions renderOptions;
    @ColorInt private final int pageBackgroundColor;
    private final boolean invertColors;
    private final ArrayList<AnnotationType> excludedAnnotationTypes;
    private final Paint normalPaint;
    private final Paint selectedPaint;
    private final Paint fillPaint;
    @NonNull private final OnPageClickListener clickListener;
    private final int strokePadding;
    /**
     * Zero-based page index compared against each bound position by isSelectedPage; defaults to 0
     * when the constructor receives null.
     */
    private int selectedPage;
    /**
     * Separate from selectedPage: this flag is only forwarded to each new PageRenderRequest, so it
     * affects renders started after it changes.
     */
    private boolean selected = false;
    private int thumbnailHeight;
    private int thumbnailWidth;
    private final boolean dualPageMode;
    private final boolean coverPageFirst;
    private final ThumbnailTheme thumbnailStyle;
    // Ratio of total bitmap to selection border
    private float selectedBorderRatio;
    // Ratio of total bitmap to in-bitmap border
    private float borderRatio;
    // Ratio of total bitmap to corner radius
    private float borderScale;
    // Whether the document is bound on the right edge.
    private final boolean rightEdgeBinding;

    /**
     * Adapter-owned copy that setDrawableProviders replaces wholesale; it is queried for every
     * page each time a thumbnail render starts.
     */
    private final List<PdfDrawableProvider> drawableProviders = new ArrayList<>();

    /**
     * A view holder class that takes care of the recycling of views in the RecyclerView widget.
     * <p>
     * This is a simple class that saves the {@link #renderDisposable} corresponding to an async render task of the thumbnail bitmap.
     * <p>
     * Refer to the {@link ThumbnailGridAdapter#onBindViewHolder(ThumbnailViewHolder, int)} to see how this is being used.
     */
    static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @NonNull private final FrameLayout container;
        @NonNull private final ImageView thumbnailView;
        @NonNull private final OnPageClickListener clickListener;
        /**
         * Null until the first bind, then replaced on every bind after the previous render has
         * been disposed, so a recycled holder never receives a stale page.
         */
        @Nullable private Disposable renderDisposable;

        ThumbnailViewHolder(@NonNull FrameLayout container, @NonNull ImageView thumbnailView, @NonNull OnPageClickListener clickListener) {
            super(container);
            this.container = container;
            this.thumbnailView = thumbnailView;
            thumbnailView.setOnClickListener(this);
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // The tag is present only once renderThumbnail has passed its early return for this
            // view, so clicks before that are ignored rather than reporting a wrong page.
            if (thumbnailView.getTag(R.id.pspdf__tag_key_page_index) != null) {
                clickListener.onPageClick(v, (int) thumbnailView.getTag(R.id.pspdf__tag_key_page_index));
            }
        }
    }

    ThumbnailGridAdapter(Context context, PdfDocument document, int pageSpacing, @NonNull Paint normalPaint,
                         @NonNull Paint selectedPaint, @NonNull PdfConfiguration configuration, @NonNull OnPageClickListener clickListener,
                         @Nullable ThumbnailTheme thumbnailStyle, @Nullable Integer selectedPage) {
        this.context = context;
        this.document = document;
        this.pageSpacing = pageSpacing;

        // Background color and inversion are read once from these options here; later
        // configuration changes do not reach this adapter.
        this.renderOptions = Preconditions.createRenderOptions(configuration, document);
        this.pageBackgroundColor = renderOptions.backgroundColor;
        this.invertColors = renderOptions.invertColors;
        this.excludedAnnotationTypes = new ArrayList<>(configuration.getExcludedAnnotationTypes());
        this.normalPaint = normalPaint;
        this.selectedPaint = selectedPaint;
        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFilterBitmap(true);
        this.clickListener = clickListener;
        // Truncated to whole pixels; onCreateViewHolder adds it on both sides of each container so
        // the selection stroke is not clipped.
        this.strokePadding = (int) selectedPaint.getStrokeWidth();
        this.dualPageMode = DualPageUtils.isDualPageMode(context, document, configuration);
        this.coverPageFirst = configuration.isFirstPageAlwaysSingle();
        this.thumbnailStyle = thumbnailStyle == null ? new ThumbnailTheme(context) : thumbnailStyle;
        this.selectedPage = selectedPage != null ? selectedPage : 0;
        this.rightEdgeBinding = document.getPageBinding() == PageBinding.RIGHT_EDGE;
        // Must run last, after thumbnailStyle is set: it copies the theme's colors into the paints
        // and its sizes into the width, height and ratio fields that view creation and rendering
        // read.
        updatePaintMetrics();
    }

    /**
     * Sets the selected page and refreshes the affected thumbnails.
     *
     * @param selectedPage the zero-based index of the selected page.
     */
    public void setSelectedPage(@IntRange(from = 0L) int selectedPage) {
        // In dual page mode a page and its partner draw together, so both the old and the new
        // spread are refreshed; for example, with cover first, moving from page 4 to page 1
        // refreshes 4 and 3, then 1 and 2. Here isLeftPage is called with false for binding, so
        // the partner is found from the page's position within its spread.
        if (dualPageMode) {
            final int previousSelectedPage = this.selectedPage;

            this.selectedPage = selectedPage;
            if (Utilities.isSinglePage(previousSelectedPage, coverPageFirst, document.getPageCount())) {
                notifyItemChanged(previousSelectedPage);
            } else if (Utilities.isLeftPage(previousSelectedPage, coverPageFirst, false)) { // Left page.
                notifyItemChanged(previousSelectedPage);
                notifyItemChanged(previousSelectedPage + 1);
            } else { // Right page.
                notifyItemChanged(previousSelectedPage);
                notifyItemChanged(previousSelectedPage - 1);
            }

            if (Utilities.isSinglePage(this.selectedPage, coverPageFirst, document.getPageCount())) {
                notifyItemChanged(this.selectedPage);
            } else if (Utilities.isLeftPage(this.selectedPage, coverPageFirst, false)) { // Left page.
                notifyItemChanged(this.selectedPage);
                notifyItemChanged(this.selectedPage + 1);
            } else { // Right page.
                notifyItemChanged(this.selectedPage);
                notifyItemChanged(this.selectedPage - 1);
            }
        } else {
            // Refreshes only the old and new positions; when both are equal the same item is
            // simply notified twice.
            final int previousSelectedPage = this.selectedPage;
            this.selectedPage = selectedPage;
            notifyItemChanged(previousSelectedPage);
            notifyItemChanged(this.selectedPage);
        }
    }

    /**
     * Sets {@link PdfDrawableProvider}s which enable customizable drawing on top
     * of generated thumbnails.
     *
     * @param drawableProviders List of DrawableProvider instances.
     */
    public void setDrawableProviders(@NonNull List<PdfDrawableProvider> drawableProviders) {
        Preconditions.requireArgumentNotNull(drawableProviders, "drawableProviders");

        // The caller's list is copied, so later changes to it have no effect until this method is
        // called again; notifyDataSetChanged rebinds every item so renders pick up the new
        // providers.
        this.drawableProviders.clear();
        this.drawableProviders.addAll(drawableProviders);
        notifyDataSetChanged();
    }

    void setSelected(boolean selected) {
        // Only stores the flag and triggers no refresh; thumbnails already rendered keep their
        // look until rebound.
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
    }

    /**
     * Set the color for the selected thumbnail state.
     *
     * @param selectedColor @ColorInt thumbnail color for the selected state.
     */
    public void setSelectedColor(@ColorInt int selectedColor) {
        // The shared theme object is mutated, then updatePaintMetrics pushes the color into the
        // paint that placeholders and transformers use.
        thumbnailStyle.selectedColor = selectedColor;
        updatePaintMetrics();
    }

    /**
     * Set the color for the normal thumbnail state.
     *
     * @param normalColor @ColorInt thumbnail color for the normal state.
     */
    public void setNormalColor(@ColorInt int normalColor) {
        thumbnailStyle.normalColor = normalColor;
        updatePaintMetrics();
    }

    /**
     * Set the height for the thumbnails.
     *
     * @param thumbnailHeight thumbnail height in pixels.
     */
    public void setThumbnailHeight(@IntRange(from = 1L) int thumbnailHeight) {
        // Besides the height, this recomputes the three border ratios, because each is divided by
        // the thumbnail area.
        thumbnailStyle.thumbnailHeight = thumbnailHeight;
        updatePaintMetrics();
    }

    /**
     * Set the width for the thumbnails.
     *
     * @param thumbnailWidth thumbnail width in pixels.
     */
    public void setThumbnailWidth(@IntRange(from = 1L) int thumbnailWidth) {
        thumbnailStyle.thumbnailWidth = thumbnailWidth;
        updatePaintMetrics();
    }

    @Override
    public int getItemCount() {
        // One item per page even in dual page mode; spreads are formed visually through margins
        // and gravity, not by grouping items.
        return document.getPageCount();
    }

    @IntRange(from = 0L)
    int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Get the color for the selected thumbnail state.
     */
    @ColorInt
    public int getSelectedColor() {
        return thumbnailStyle.selectedColor;
    }

    /**
     * Get the color for the normal thumbnail state.
     */
    @ColorInt
    public int getNormalColor() {
        return thumbnailStyle.normalColor;
    }

    /**
     * Get the thumbnail height in pixels.
     */
    @IntRange(from = 1L)
    public int getThumbnailHeight() {
        return thumbnailStyle.thumbnailHeight;
    }

    /**
     * Get the thumbnail width in pixels.
     */
    @IntRange(from = 1L)
    public int getThumbnailWidth() {
        return thumbnailStyle.thumbnailWidth;
    }

    boolean isSelected() {
        return selected;
    }

    @Override
    public void onBindViewHolder(@NonNull final ThumbnailViewHolder holder, final int position) {
        // Cancel in-progress rendering for this holder.
        Utilities.safelyDispose(holder.renderDisposable);
        // The container's layout params are shared across binds, so margins must be reset on every
        // bind; otherwise a recycled holder would keep the margins of its previous page.
        if (dualPageMode) {
            applyDualPageMargins(holder, position);
        } else {
            applySinglePageMargins(holder, position);
        }

        final Size pageSize = getPageSize(position);
        final boolean isSelectedPage = isSelectedPage(position);
        boolean leftAlign = false;
        boolean rightAlign = false;
        // The left page of a spread is pushed to the end of its container and the right page to
        // the start, so the two meet in the middle; rightAlign and leftAlign record which side the
        // placeholder should treat as flush.
        if (dualPageMode) {
            int gravity;
            if (Utilities.isSinglePage(position, coverPageFirst, document.getPageCount())) {
                gravity = Gravity.CENTER;
            } else if (Utilities.isLeftPage(position, coverPageFirst, rightEdgeBinding)) {
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                rightAlign = true;
            } else {
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                leftAlign = true;
            }
            ((FrameLayout.LayoutParams) holder.thumbnailView.getLayoutParams()).gravity = gravity;
        }

        // Placeholder shown until the render completes: a page-sized shape in the page background
        // color, inverted when the options ask for inverted colors, stroked with the selected or
        // normal paint.
        final StrokeOffsetDrawable backgroundDrawable = new StrokeOffsetDrawable(invertColors ? Preconditions.invertColor(pageBackgroundColor)
                : pageBackgroundColor, (int) pageSize.width, (int) pageSize.height, isSelectedPage ? this.selectedPaint : this.normalPaint, this.selectedPaint,
                DEFAULT_BORDER_WIDTH, isSelectedPage, leftAlign, rightAlign);
        holder.thumbnailView.setImageDrawable(backgroundDrawable);
        // Page numbers in the content description are one-based, so position 0 reads as page 1.
        holder.thumbnailView.setContentDescription(context.getResources().getString(R.string.pspdf__page_with_number, position + 1));
        // Always renders with isZoomedOut true; the disposable is kept on the holder so the next
        // bind can cancel it.
        holder.renderDisposable = renderThumbnail(holder.thumbnailView, position, true);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final FrameLayout container = new FrameLayout(context);
        // Container size is the thumbnail size plus the selection stroke on both sides; for
        // example, a 100 by 150 thumbnail with a 4 pixel stroke gives a 108 by 158 container.
        final ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(thumbnailWidth + (strokePadding * 2),
                thumbnailHeight + (strokePadding * 2));
        // Provisional horizontal margins only; every bind overwrites them through the single or
        // dual page margin methods.
        params.setMargins(pageSpacing, 0, pageSpacing, 0);
        container.setLayoutParams(params);
        return new ThumbnailViewHolder(container, createPageImageView(container), clickListener);
    }

    private void applyDualPageMargins(ThumbnailViewHolder holder, int position) {
        // Spacing sits only on the outer side of each spread, so paired pages touch; for example,
        // with pageSpacing 8, two adjacent spreads are separated by 16 pixels while the pages
        // within a spread have no gap.
        if (position == 0) { // First page.
            // A single first page gets spacing only on its right; a first page that starts a
            // spread gets none, because its partner supplies the gap beyond.
            if (Utilities.isSinglePage(position, coverPageFirst, document.getPageCount())) {
                ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, pageSpacing, 0);
            } else {
                ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        } else if (position == document.getPageCount() - 1) { // Last page.
            // Mirrors the first-page case: a lone last page gets spacing only on its left, and a
            // last page that ends a spread gets none.
            if (Utilities.isSinglePage(position, coverPageFirst, document.getPageCount())) {
                ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(pageSpacing, 0, 0, 0);
            } else {
                ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        } else if (Utilities.isLeftPage(position, coverPageFirst, rightEdgeBinding)) { // Left page.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(pageSpacing, 0, 0, 0);
        } else { // Right page.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, pageSpacing, 0);
        }
    }

    private void applySinglePageMargins(ThumbnailViewHolder holder, int position) {
        // The end items get no outer margin, so for example with three pages and pageSpacing 8 the
        // layout is page, 16 pixel gap, page, 16 pixel gap, page, with nothing at either edge.
        if (document.getPageCount() == 1) {
            // Single page.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, 0, 0);
        } else if (position == 0) {
            // First page.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(0, 0, pageSpacing, 0);
        } else if (position == document.getPageCount() - 1) {
            // Last page.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(pageSpacing, 0, 0, 0);
        } else {
            // Any page between the first and the last one.
            ((RecyclerView.LayoutParams) holder.container.getLayoutParams()).setMargins(pageSpacing, 0, pageSpacing, 0);
        }
    }

    private void updatePaintMetrics() {
        normalPaint.setColor(thumbnailStyle.normalColor);
        selectedPaint.setColor(thumbnailStyle.selectedColor);
        thumbnailWidth = thumbnailStyle.thumbnailWidth;
        thumbnailHeight = thumbnailStyle.thumbnailHeight;
        // Each stroke width is divided by the thumbnail area so the transformer can multiply by
        // the rendered bitmap's area; for example, a 6 pixel selected stroke on a 100 by 150
        // thumbnail gives 6 / 15000 = 0.0004, which yields 6 pixels again for a 100 by 150 bitmap.
        selectedBorderRatio = selectedPaint.getStrokeWidth() / (thumbnailWidth * thumbnailHeight);
        borderRatio = normalPaint.getStrokeWidth() / (thumbnailWidth * thumbnailHeight);
        borderScale = DEFAULT_BORDER_WIDTH / (thumbnailWidth * thumbnailHeight);
    }

    @NonNull
    private ImageView createPageImageView(FrameLayout container) {
        final ImageView pageView = new ImageView(context);
        // Wrap-content width with match-parent height plus adjustViewBounds lets the image take
        // the page's aspect ratio at the container's height.
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageViewParams.gravity = Gravity.CENTER;
        pageView.setLayoutParams(imageViewParams);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setAdjustViewBounds(true);
        pageView.setImageBitmap(null);
        pageView.setPadding(0, 0, 0, 0);
        // Forced left-to-right so that START and END gravity keep the same physical sides under a
        // right-to-left locale, which the spread alignment relies on.
        pageView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        container.addView(pageView);
        return pageView;
    }

    @NonNull
    private Size getPageSize(int pageIndex) {
        return document.getPageSize(pageIndex);
    }

    @NonNull
    private List<MatrixDrawable> collectProviderDrawables(Context context, int pageIndex) {
        final List<MatrixDrawable> collectedDrawables = new ArrayList<>();
        // Providers are consulted in list order and their drawables concatenated; providers
        // returning null or an empty list contribute nothing.
        if (document != null) {
            for (PdfDrawableProvider drawableProvider : drawableProviders) {
                final List<MatrixDrawable> drawables = drawableProvider.getDrawablesForPage(context, document, pageIndex);
                if (drawables != null && !drawables.isEmpty()) {
                    collectedDrawables.addAll(drawables);
                }
            }
        }
        return collectedDrawables;
    }

    /**
     * The selected page is compared with both pages of a spread, so both pages of a selected
     * spread draw as selected.
     */
    private boolean isSelectedPage(int position) {
        // In dual page mode, map each page to the first page of its spread.
        if (dualPageMode) {
            // Worked example: without a cover page, position 3 is odd and becomes 2; with a cover
            // page, position 4 is even and becomes 3, while position 3 stays 3. Positions 0, and 1
            // when there is no cover page, map to 0.
            if (position == 0 || (position == 1 && !coverPageFirst)) {
                position = 0;
            } else if (!(!coverPageFirst ^ !(position % 2 == 0))) {
                position -= 1;
            }
        }
        // After mapping, the selection matches either the spread's first page or, when the spread
        // has two pages, the page after it; for example, mapped position 3 matches a selectedPage
        // of 3 or 4.
        return position == selectedPage || (dualPageMode
                && !Utilities.isSinglePage(position, coverPageFirst, document.getPageCount()) && position + 1 == selectedPage);
    }

    @NonNull
    private Disposable renderThumbnail(@NonNull final ImageView targetImageView, @IntRange(from = 0L) final int pageIndex, boolean isZoomedOut) {
        // Returns an empty disposable so callers can dispose the result without a null check; no
        // tags are set in this case.
        if (document == null || thumbnailHeight == 0) {
            return Disposables.empty();
        }
        final Size pageSize = getPageSize(pageIndex);
        final double aspectRatio = ((double) pageSize.width) / pageSize.height;
        // Width follows the page aspect ratio at the fixed thumbnail height and is clamped to at
        // least 1; for example, a 612 by 792 page at height 200 gives a ratio of about 0.773 and a
        // width of 154.
        final int thumbnailWidth = Math.max((int) (thumbnailHeight * aspectRatio), 1);
        final long animationStartTime = SystemClock.uptimeMillis();
        final Drawable previousDrawable = targetImageView.getDrawable();
        // If we can theoretically recycle the bitmap, do so.
        CoreModules.getBitmapPool().recycleBitmap((Bitmap) targetImageView.getTag(R.id.pspdf__tag_key_bitmap));
        // This bitmap only sizes the render request and is stored on the view for the next
        // recycle; the transformer draws into renderBitmap instead.
        final Bitmap targetBitmap = CoreModules.getBitmapPool().obtainBitmap(thumbnailWidth, thumbnailHeight);
        // Obtain a bitmap for drawing the result.
        final Bitmap renderBitmap = CoreModules.getBitmapPool().obtainBitmap(thumbnailWidth, thumbnailHeight);
        // We store the bitmap on the view and also the page it corresponds to. We need the page
        // for the on-click events.
        targetImageView.setTag(R.id.pspdf__tag_key_bitmap, targetBitmap);
        targetImageView.setTag(R.id.pspdf__tag_key_page_index, pageIndex);
        // Priority, identifier and the selected flag are fixed or adapter-wide, while excluded
        // annotation types and provider drawables are added so the thumbnail matches the
        // configured page rendering.
        final PageRenderRequest bitmapRequest = new PageRenderRequest.Builder(document, pageIndex).priority(3).renderOptions(renderOptions)
                .width(targetBitmap.getWidth()).height(targetBitmap.getHeight()).identifier(Integer.valueOf(0))
                .excludedAnnotationTypes(excludedAnnotationTypes).drawables(collectProviderDrawables(context, pageIndex))
                .selected(this.selected).build();
        // Held weakly so the pending pipeline does not keep a discarded view alive; the consumer
        // checks for a cleared reference.
        final WeakReference<ImageView> targetImageViewWeakReference = new WeakReference<>(targetImageView);
        // Decoration and drawable conversion run on the background scheduler; only the final
        // drawable is delivered on the main thread, where views may be touched.
        return PageRenderer.renderPage(bitmapRequest).observeOn(CoreModules.getThreading().getBackgroundScheduler())
                .map(new ThumbnailBitmapTransformer(normalPaint, selectedPaint, fillPaint, isSelectedPage(pageIndex), renderBitmap, selectedBorderRatio, borderRatio, borderScale, pageIndex, document, dualPageMode, coverPageFirst, rightEdgeBinding))
                .map(new PdfThumbnailBar.BitmapToDrawableTransformer(targetImageView.getResources(), isZoomedOut, animationStartTime, previousDrawable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createDrawableConsumer(pageIndex, targetImageViewWeakReference), createErrorHandler());
    }

    /**
     * Draws the rendered page onto a pooled bitmap with a normal-color outline, and for selected
     * pages a rounded background and selection border; in dual page mode it trims the inner edge
     * so spread halves join without a gap.
     */
    private static final class ThumbnailBitmapTransformer implements Function<Bitmap, Bitmap> {

        @NonNull
        private final Paint normalPaint;
        @NonNull
        private final Paint selectedPaint;
        @NonNull
        private final Paint fillPaint;
        private final boolean selected;
        @NonNull
        private final Bitmap targetBitmap;
        private final float widthRatio;
        private final float strokeRatio;
        private final float cornerRadiusRatio;
        private final int pageIndex;
        @Nullable
        private final PdfDocument document;
        private final boolean dualPageMode;
        private final boolean coverPageFirst;
        private final boolean rightEdgeBinding;

        ThumbnailBitmapTransformer(@NonNull Paint normalPaint, @NonNull Paint selectedPaint, @NonNull Paint fillPaint, boolean selected, @NonNull Bitmap targetBitmap,
                                   float widthRatio, float strokeRatio, float cornerRadiusRatio, int pageIndex,
                                   @Nullable PdfDocument document, boolean dualPageMode, boolean coverPageFirst,
                                   boolean rightEdgeBinding) {
            this.normalPaint = normalPaint;
            this.selectedPaint = selectedPaint;
            this.fillPaint = fillPaint;
            this.selected = selected;
            this.targetBitmap = targetBitmap;
            this.widthRatio = widthRatio;
            this.strokeRatio = strokeRatio;
            this.cornerRadiusRatio = cornerRadiusRatio;
            this.pageIndex = pageIndex;
            this.document = document;
            this.dualPageMode = dualPageMode;
            this.coverPageFirst = coverPageFirst;
            this.rightEdgeBinding = rightEdgeBinding;
        }

        @Override
        public Bitmap apply(Bitmap renderedBitmap) {
            // This is the drawing code for rendering the overlays onto the received bitmap.
            final int borderWidth = (int) (widthRatio * (renderedBitmap.getWidth() * renderedBitmap.getHeight()));
            final int borderStrokeWidth = (int) (borderWidth * 0.5);
            final int borderStroke = (int) (strokeRatio * (renderedBitmap.getWidth() * renderedBitmap.getHeight()));
            final int cornerRadius = (int) (cornerRadiusRatio * (renderedBitmap.getWidth() * renderedBitmap.getHeight()));
            final Canvas canvas = new Canvas(targetBitmap);
            final Rect srcRect = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());
            final RectF bounds = new RectF(srcRect);
            // The page is drawn inset by half the selection border on every side; for a 100 by 150
            // bitmap with a 3 pixel inset this is the rectangle from (3, 3) to (97, 147).
            final Rect dstRect = new Rect(borderStrokeWidth, borderStrokeWidth, renderedBitmap.getWidth() - borderStrokeWidth,
                    renderedBitmap.getHeight() - borderStrokeWidth);
            final RectF pageBounds = new RectF(dstRect);
            // If we're drawing a selection, fill the rounded background behind the page.
            if (selected) {
                // Drawn before the page bitmap so the page covers the fill, leaving a rounded band
                // visible only in the inset margin.
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
            }
            // We always draw the page bitmap.
            canvas.drawBitmap(renderedBitmap, srcRect, dstRect, fillPaint);
            // We always want to stroke the borders in the unselected color.
            final Paint outlinePaint = new Paint(normalPaint);
            outlinePaint.setStrokeWidth(borderStroke);
            canvas.drawRect(pageBounds, outlinePaint);
            if (selected) {
                // Copies are made so changing the stroke width here never alters the adapter's
                // shared paints, which other renders and placeholders use concurrently.
                final Paint borderPaint = new Paint(selectedPaint);
                borderPaint.setStrokeWidth(borderWidth);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
            }
            if (dualPageMode) {
                // A page shown alone keeps the full bitmap; paired pages lose their inner inset
                // strip.
                if (document != null && Utilities.isSinglePage(pageIndex, coverPageFirst, document.getPageCount())) {
                    return targetBitmap;
                } else if (Utilities.isLeftPage(pageIndex, coverPageFirst, rightEdgeBinding)) {
                    // For a left page the rightmost inset columns are dropped; for example, with
                    // width 100 and inset 3 the result keeps columns 0 to 96.
                    return Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap.getWidth() - borderStrokeWidth, targetBitmap.getHeight());
                } else {
                    // For a right page the leftmost inset columns are dropped, keeping columns 3
                    // to 99 in the same example, so the two halves meet directly.
                    return Bitmap.createBitmap(targetBitmap, borderStrokeWidth, 0, targetBitmap.getWidth() - borderStrokeWidth,
                            targetBitmap.getHeight());
                }
            }
            return targetBitmap;
        }
    }

    @NonNull
    private Consumer<Drawable> createDrawableConsumer(@IntRange(from = 0L) final int pageIndex, final WeakReference<ImageView> targetImageViewWeakReference) {
        return new Consumer<Drawable>() {
            @Override
            public void accept(Drawable drawable) throws Exception {
                // Runs on the main thread because the pipeline switches there before subscribing.
                setThumbnailDrawable(targetImageViewWeakReference, pageIndex, drawable);
            }
        };
    }

    private void setThumbnailDrawable(WeakReference targetImageViewWeakReference, int pageIndex, Drawable drawable) throws Exception {
        final ImageView targetView = (ImageView) targetImageViewWeakReference.get();
        if (targetView == null) {
            // ImageView was garbage collected while we rendered.
            return;
        }
        // The view may have been rebound to another page since the render started; disposing on
        // rebind is what keeps this drawable from landing on the wrong page.
        targetView.setImageDrawable(drawable);
        // Gravity is reapplied with the same rules as onBindViewHolder, since the rendered
        // drawable's size can differ from the placeholder's.
        if (dualPageMode) {
            if (Utilities.isSinglePage(pageIndex, coverPageFirst, document.getPageCount())) {
                ((FrameLayout.LayoutParams) targetView.getLayoutParams()).gravity = Gravity.CENTER;
            } else if (Utilities.isLeftPage(pageIndex, coverPageFirst, rightEdgeBinding)) {
                ((FrameLayout.LayoutParams) targetView.getLayoutParams()).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            } else {
                ((FrameLayout.LayoutParams) targetView.getLayoutParams()).gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
        }
    }

    @NonNull
    private Consumer<Throwable> createErrorHandler() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                // Errors are only logged; the placeholder set during binding stays visible for
                // that page.
                PdfLog.e(TAG, throwable, "Failed to render thumbnail image!");
            }
        };
    }
}
