/*
 * Holds one section header's data: a Loc-formatted title, drawable, icon and label values, a style
 * that picks the text color, and visible, sticky and expanded flags that the adapter updates while
 * binding. Two sections are equal when their titles match ignoring case and their drawable, label,
 * sticky and expanded values match.
 */
package com.lanrilor.visionux.ui.stickyheader.data.model;

import android.graphics.drawable.ColorDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BindingConversion;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lib.ui.kit.res.R;
import shared.core.text.Loc;

/**
 * Model for a section view.
 *
 * @see SectionView
 */

public class SectionViewModel {
    /**
     * Possible colors in the color role.
     **/
    @Retention(RetentionPolicy.SOURCE)
    public @interface ColorRole {
        int ROLE_ONE = 0;
        int ROLE_TWO = 1;
        int ROLE_THREE = 2;
        int ROLE_FOUR = 3;
    }

    private String title;
    @DrawableRes
    private int drawableRes;
    @DrawableRes
    private int iconRes;
    @ColorInt
    private int labelRes;
    /**
     * Values 0, 1 and 2 select distinct text colors in getTextColorRes; any other value falls back
     * to the color for 0.
     */
    private int style = 0;
    private Object tag;
    private boolean visible = true;
    private boolean sticky = false;
    private boolean expanded;

    /**
     * The title is formatted by Loc once here, and with no setter it keeps that formatted form.
     */
    public SectionViewModel(@NonNull String title, int drawableRes) {
        this.title = Loc.getInstance().format(title);
        this.drawableRes = drawableRes;
    }

    public SectionViewModel(String title, int drawableRes, int labelRes) {
        this(title, drawableRes);
        this.labelRes = labelRes;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getStyle() {
        return style;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTag(@NonNull Object tag) {
        this.tag = tag;
    }

    /**
     * Gets the text color for the current style, or the disabled color when the section is not visible.
     *
     * @return Color res id
     */
    @ColorRes
    public int getTextColorRes() {
        // Visibility is checked first, so a hidden section shows the disabled color whatever its
        // style.
        if (!visible) {
            return R.color.textDisabled;
        }
        switch (style) {
            case 2:
                return R.color.footer_color;
            case 0:
                return R.color.section_text_color;
            case 1:
                return R.color.sub_header_color;
            default:
                return R.color.section_text_color;
        }
    }

    public @DrawableRes int getIconRes() {
        return iconRes;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public void setLabelRes(int labelRes) {
        this.labelRes = labelRes;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SectionViewModel)) {
            return false;
        }
        SectionViewModel other = (SectionViewModel) obj;
        // style, visible, tag and iconRes are ignored. expanded and sticky, which the adapter
        // rewrites during binding, are compared. A title that differs only in case still matches.
        return this.expanded == other.expanded &&
                this.sticky == other.sticky &&
                this.labelRes == other.labelRes &&
                this.title.equalsIgnoreCase(other.title) &&
                this.drawableRes == other.drawableRes;

    }

    /**
     * Lets data binding pass a color int where a Drawable is expected, by wrapping it in a
     * ColorDrawable.
     */
    @BindingConversion
    public static ColorDrawable colorDrawable(int color) {
        return new ColorDrawable(color);
    }


    public String getTitle() {
        return title;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
