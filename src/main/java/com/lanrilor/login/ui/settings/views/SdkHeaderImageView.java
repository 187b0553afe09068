package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.core.R;

/**
 * This ImageView customization supports setting a max dimension for width and height.  The limits
 * are read from the {@code widthMax} and {@code heightMax} XML attributes of the view, falling back
 * to the default header image dimensions.
 *
 * This view also uses pixels for setting the the max width and height.
 * <br>
 * See {@link android.widget.ImageView#setMaxWidth(int)} for a more detailed description of what is available.
 */
public class SdkHeaderImageView  extends ImageView {

    private int maxWidthPx;
    private int maxHeightPx;

    public SdkHeaderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SdkHeaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Reads the attributes from the layout XML and sets the size parameters
     * as the max width and height parameters.
     * This method fills out the {@link #maxWidthPx} and {@link #maxHeightPx}
     * @param context Forwarded {@link Context} from the constructor.
     * @param attributeSet Forwarded from the ImageView's constructor.
     */
    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {

        // Defaults are read first so getMaxWidth and getMaxHeight have values even when no
        // attribute set is given; getDimension returns a float that is truncated, for example
        // 120.7 becomes 120.
        maxWidthPx = (int)getResources().getDimension(R.dimen.header_image_view_max_width);
        maxHeightPx = (int)getResources().getDimension(R.dimen.header_image_view_max_height);

         if(attributeSet != null){
             TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                     R.styleable.SdkHeaderImageView, 0, 0);

             //Width pixels
             setMaxWidth(typedArray.getDimensionPixelSize(
                     R.styleable.SdkHeaderImageView_widthMax,
                     maxWidthPx));

             //Height in Pixels
             setMaxHeight(typedArray.getDimensionPixelSize(
                     R.styleable.SdkHeaderImageView_heightMax,
                     maxHeightPx));

             typedArray.recycle();

         }
    }

    @Override
    public int getMaxHeight() {
        return this.maxHeightPx;
    }

    @Override
    public int getMaxWidth() {
        return this.maxWidthPx;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Check widths
        int measuredWidth = widthMeasureSpec;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // EXACTLY specs are passed through unchanged, so a fixed size from the parent always wins
        // over the maximum.
        if(widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED){
            int desiredSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int maxWidth = getMaxWidth();
            // Integer.MAX_VALUE is treated as no limit, so the spec is left untouched.
            if(maxWidth != Integer.MAX_VALUE){
                // Under AT_MOST the spec is only narrowed, e.g. a 300 px limit with 500 available
                // gives AT_MOST 300, while 800 stays at 500; UNSPECIFIED always becomes AT_MOST of
                // the limit.
                if(maxWidth < desiredSpecSize || widthMode == MeasureSpec.UNSPECIFIED) {
                    measuredWidth = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                }
            }
        }

        //Check heights
        int measuredHeight = heightMeasureSpec;
        // Reads the mode from heightMeasureSpec, which is still unchanged at this point.
        int heightMode = MeasureSpec.getMode(measuredHeight);
        if(heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED){
            int desiredSpecSize = MeasureSpec.getSize(measuredHeight);
            int maxHeight = getMaxHeight();
            if(maxHeight != Integer.MAX_VALUE){
                if(maxHeight < desiredSpecSize || heightMode == MeasureSpec.UNSPECIFIED) {
                    measuredHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }
            }
        }
        super.onMeasure(measuredWidth, measuredHeight);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        // The field is updated before the super call because onMeasure reads the limit through
        // getMaxHeight, which returns this field.
        this.maxHeightPx = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidthPx = maxWidth;
        super.setMaxWidth(maxWidth);
    }
}
