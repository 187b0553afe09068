package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.model.CustomHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK-default design for an heading and group of items, per design language.
 *
 * This layout uses a list of {@link CustomHeader}s.  Feel free to call {@link #addHeader(CustomHeader)}
 * to add rows.  The list of {@link CustomHeader}s can be quickly accessed using {@link #getCustomHeaderList()}.
 *
 * <p/>
 * There is also support for shadows on the top and bottom of the category.  Feel free to toggle them using
 * {@link #setTopShadowVisibility(boolean)} and {@link #setBottomShadowVisibility(boolean)}.
 *
 * <p/>
 * There are XML attributes to set the title ({@link R.styleable#SdkHeaderCategoryView_categoryTitle}),
 * and the visibility of each shadow ({@link R.styleable#SdkHeaderCategoryView_bottomShadowVisibility}
 * and {@link R.styleable#SdkHeaderCategoryView_topShadowVisibility}).  The shadow visibility is
 * enabled by default, and must be turned off with turning off each respective attribute or turned
 * off/on programmatically.
 */
public class SdkHeaderCategoryView  extends FrameLayout {

    protected TextView titleView;
    private LayoutInflater layoutInflater;
    private List<CustomHeader> customHeaders;
    protected LinearLayout headerList;
    protected View topShadow;
    protected View bottomShadow;

    /**
     * Runs the full setup including XML attributes; the one-argument constructor reaches it
     * through the two-argument one with null attributes, so no title is set and both shadows keep
     * the visibility given in the inflated layout.
     */
    public SdkHeaderCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public SdkHeaderCategoryView(Context context) {
        this(context, null);
    }

    public SdkHeaderCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this view means the inflated root is merged under this FrameLayout, so the
        // child lookups below must follow this call or they return null.
        layoutInflater.inflate(R.layout.awsdk_header_category_layout, this, true);

        titleView = (TextView) findViewById(R.id.category_header);
        headerList = (LinearLayout) findViewById(R.id.listview);
        topShadow = findViewById(R.id.top_shadow);
        bottomShadow = findViewById(R.id.bottom_shadow);

        // Starts empty so getCustomHeaderList never returns null even before any header is added.
        customHeaders = new ArrayList<>();

        if(attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.SdkHeaderCategoryView, 0, 0);

            String title = typedArray.getString(R.styleable.SdkHeaderCategoryView_categoryTitle);
            if (title != null) {
                setTitle(title);
            }
            // Defaults to true, so a shadow is hidden only when the attribute is explicitly set to
            // false.
            boolean shadowVisibilityTop = typedArray.getBoolean(R.styleable.SdkHeaderCategoryView_topShadowVisibility, true);
            topShadow.setVisibility(shadowVisibilityTop ? VISIBLE : GONE);
            boolean shadowVisibilityBottom = typedArray.getBoolean(R.styleable.SdkHeaderCategoryView_bottomShadowVisibility, true);
            bottomShadow.setVisibility(shadowVisibilityBottom ? VISIBLE : GONE);
            // The TypedArray is shared framework state and must be recycled once every attribute
            // has been read; reading after this line is not allowed.
            typedArray.recycle();
        }
    }

    /**
     * Adds a header to the category which is added to the {@link #headerList} as
     * a {@link View} and also to the {@link #customHeaders} List.
     * @param header header that we'd like to add, which is converted to a {@link View} using
     *               an internal {@link LayoutInflater}.
     */
    public void addHeader(@NonNull CustomHeader header){
        // The view is added before the model, so a createView failure leaves the list unchanged
        // but throws before the header is recorded.
        headerList.addView(header.createView(layoutInflater, headerList));
        customHeaders.add(header);
    }

    /**
     * Returns the list of custom headers
     */
    public List<CustomHeader> getCustomHeaderList() {
        // Returns the live list, not a copy; changes made through it do not add or remove rows in
        // headerList.
        return customHeaders;
    }

    /**
     *  Sets bottom shadow visibility.
     *  @param value boolean to enable bottom shadow.
     */
    public void setBottomShadowVisibility(boolean value){
        bottomShadow.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     *  Sets the {@link #headerList} with the provided list.  It clears out the header list
     *  and resets up the items.  <i>Any headers added previously will not be maintained.</i>
     *  @see #addHeader(CustomHeader) if you'd like to maintain existing headers in the view.
     *  @param list to be replace current items in the view.
     */
    public void setCustomHeadersList(@NonNull List<CustomHeader> list){
        headerList.removeAllViews();
        for( CustomHeader item: list){
            headerList.addView(item.createView(layoutInflater, headerList));
        }
        // Keeps the caller's list by reference, so later edits to that list are seen by
        // getCustomHeaderList but are not rendered until this method is called again.
        customHeaders = list;
    }

    /**
     * Sets the header from a string resource.
     *
     * @param resId resource to use when setting the text.
     */
    public void setTitle(@StringRes final int resId){
        titleView.setText(resId);
    }

    /**
     * Direct setter for the title
     */
    public void setTitle(final @NonNull String title){
        titleView.setText(title);
    }

    /**
     * @see #setBottomShadowVisibility(boolean) for the bottom equivalent.
     * @param value boolean to enable top shadow.
     */
    public void setTopShadowVisibility(boolean value){
        topShadow.setVisibility(value ? VISIBLE : GONE);
    }
}
