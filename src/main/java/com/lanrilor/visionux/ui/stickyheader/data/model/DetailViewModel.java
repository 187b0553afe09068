/*
 * Holds one child row's data for the sticky list, and provides the data-binding adapters its
 * layouts use for margins and text style. The adapter reads isLastClicked and getPriority when it
 * binds and selects rows. It compares models with equals to detect dataset changes and to find the
 * last clicked row.
 */
package com.lanrilor.visionux.ui.stickyheader.data.model;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.databinding.BindingAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.card.binding.ContextExtensionsKt;
import shared.core.text.Loc;

/**
 * Model for a detailed custom view.
 *
 * @see DetailView
 */
public class DetailViewModel {
    /**
     * Part of equals, so two rows that differ only in weight count as different.
     */
    private int weight;
    @VisibleForTesting
    int viewType = 0;
    @VisibleForTesting
    String title = "";
    @VisibleForTesting
    String subtitle = "";
    @VisibleForTesting
    int level = 0;
    @VisibleForTesting
    boolean highlighted;
    @VisibleForTesting
    boolean enabled;
    @VisibleForTesting
    int priority = 0;
    private Object tag;
    private String label = "";
    @VisibleForTesting
    boolean lastClicked;
    @VisibleForTesting
    static final int MAX_LEVEL = 4;
    public static final int DEFAULT_TYPE = 2;


    @VisibleForTesting
    DetailViewModel() {
    }

    /**
     * The title passes through Loc formatting here, whereas setTitle stores its argument as given.
     */
    public DetailViewModel(int viewType, @NonNull String title) {
        this.viewType = viewType;
        this.title = Loc.getInstance().format(title);
    }

    public DetailViewModel(int viewType, @NonNull String title, int level) {
        this(viewType, title);
        this.level = level;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    public void setTag(@NonNull Object tag) {
        this.tag = tag;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the level; getLevel caps it at MAX_LEVEL.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Only the upper bound is applied: 7 reads as 4, while -1 stays -1.
     */
    public int getLevel() {
        return level > MAX_LEVEL ? MAX_LEVEL : level;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Compares weight, title, subtitle, view type, raw level, priority and label. highlighted,
     * enabled, tag and lastClicked are ignored, so toggling them alone does not count as a dataset
     * change. Because the raw level is used, levels 5 and 6 differ here although getLevel returns
     * 4 for both.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof DetailViewModel)) return false;
        DetailViewModel other = (DetailViewModel) obj;
        return this.weight == other.weight &&
                this.title.equals(other.title) &&
                this.subtitle.equals(other.subtitle) &&
                this.viewType == (other.viewType) &&
                (this.level == other.level) &&
                (this.priority == other.priority) &&
                this.label.equals(other.label);
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(@NonNull String label) {
        this.label = label;
    }

    /**
     * A priority of 1 makes the item unselectable in the adapter.
     *
     * @param priority a priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasTitle() {
        return ContextExtensionsKt.isEmail(title);
    }

    /**
     * Rows carry no icon of their own, so the row's icon view is left empty.
     */
    public int getIconId() {
        return 0;
    }

    public boolean isLastClicked() {
        return lastClicked;
    }

    public void setLastClicked(boolean lastClicked) {
        this.lastClicked = lastClicked;
    }

    /*Binding Adapters*/
    @BindingAdapter("android:layout_marginEnd")
    public static void bindMarginEnd(View v, float margin) {
        // Requires the view's layout params to be MarginLayoutParams. The float margin is rounded,
        // so 7.5 becomes 8, and setting the params again makes the view lay out anew.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int newMargin = Math.round(margin);
        params.setMarginEnd(newMargin);
        v.setLayoutParams(params);
    }

    @BindingAdapter("android:layout_marginStart")
    public static void bindMarginStart(View v, float margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int newMargin = Math.round(margin);
        params.setMarginStart(newMargin);
        v.setLayoutParams(params);
    }

    @BindingAdapter("android:textStyle")
    public static void bindTextStyle(TextView tv, String style) {
        // Matches exact strings: bold maps to the medium sans-serif face, italics to italic
        // sans-serif, and any other value to plain sans-serif. A null style throws
        // NullPointerException from the string switch.
        switch (style) {
            case "bold":
                tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                break;
            case "italics":
                tv.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
                break;
            default:
                tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                break;
        }
    }


    /**
     * Possible styles for children detail views.
     **/
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewStyle {
        int FIRST = 0;
        int SECOND = 1;
    }
}
