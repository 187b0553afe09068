package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.model.CustomHeader;

/**
 * SDK Default Header simple layout, per design language.
 * The layout uses a CustomHeader object to dictate what will be presented to the user.<br/>
 *
 * Use the {@link #bindHeader(CustomHeader)} to set your header class to this view.  See
 * {@link CustomHeader} for details on what is supported like icons images and two state
 * texts.
 */
public class SdkHeaderView extends LinearLayout {

    private static final float DISABLED_ALPHA = 0.45f;
    protected TextView titleView;
    protected TextView summaryView;
    protected ImageView iconView;
    private CustomHeader header;

    /**
     * Creates a new view that binds to a AW Header and
     * sets up the header based on that.
     * @param context interface to application environment specific resources.
     * @param attrs collection of attributes that this view should use when loading.
     * @param defStyleAttr default style attribute passed on to the base view.
     */
    public SdkHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a new view that binds to a AW Header and
     * sets up the header based on that.
     * @param context interface to application environment specific resources.
     * @param attrs collection of attributes that this view should use when loading.
     */
    public SdkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Binds the title, summary and icon child views.
     */
    private void bindViews() {
        titleView = (TextView)findViewById(android.R.id.title);
        summaryView = (TextView)findViewById(android.R.id.summary);
        iconView = (ImageView)findViewById(android.R.id.icon);
    }


    /**
     * Publicly visible function to update the {@link CustomHeader} into this view.  It
     * handles binds and updates the category title, icon and summary.
     * @param customHeader to handle the view
     */
    public void bindHeader(@NonNull CustomHeader customHeader) {
        // Child views are looked up on every bind, so this works whenever the layout is ready, but
        // it must be called before any update method that uses the views.
        bindViews();
        this.header = customHeader;
        updateTitle();
        updateSummary();
        updateIcon();
    }

    /**
     * Sets the icon and associate color if exists.
     */
    private void updateIcon() {
        // A resource id of 0 means no icon, so the icon view is hidden.
        if (header.iconResId == 0) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(header.iconResId);
            if (header.dividerResId != 0) {
                // The dividerResId colour resource is resolved before it is used as the tint.
                iconView.setColorFilter(getResources().getColor(header.dividerResId));
            }
            iconView.setAlpha(1f);
            if (header.disabled) {
                // Alpha is reset to 1 above and only lowered here for disabled headers.
                iconView.setAlpha(DISABLED_ALPHA);
            }
        }
    }

    /**
     * Manipulates the given text view with the given text and its visibility.
     * This is used to set the title and summary from the header in this view.
     * @param textView to assign to the given visibility and text.
     * @param text to use for the given view.
     * @param disabled if disabled then we should indicate it to the user.  This
     *                 is done with the alpha parameter.  If disabled then the
     *                 item should turn gray.
     */
    private void setTextOrHide(@NonNull TextView textView, @Nullable CharSequence text, boolean disabled) {
        // Null and empty text both hide the view, so a header with no summary takes up no space.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
            textView.setContentDescription(text);
            textView.setAlpha(1f);
            if (disabled) {
                // Replaces the plain description above so screen readers also announce the
                // disabled state.
                textView.setContentDescription(text + " " + getResources().getString(R.string.disabled));
                textView.setAlpha(DISABLED_ALPHA);
            }
        }
    }

    /**
     * Updates the local top {@link #titleView} with the current properties in {@link #header}.
     */
    private void updateTitle() {
        setTextOrHide(titleView, header.getTitle(getResources()), header.disabled);
    }

    /**
     * Updates the local {@link #summaryView} with the current properties in {@link #header}.
     */
    protected void updateSummary() {
        CharSequence summary = header.getSummary(getResources());
        setTextOrHide(summaryView, summary, header.disabled);
    }
}
