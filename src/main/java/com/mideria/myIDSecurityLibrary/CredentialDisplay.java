/*
 * Builds a two-row credential card inside a RelativeLayout: a wide first line of up to two text
 * lines, then a second row with ellipsized text on the left and text on the right. Each Display
 * method creates one TextView, gives it an id derived from a caller-supplied offset, and positions
 * it with rules that point to the other rows' ids. The three calls must share one idOffset so
 * those rules find their siblings. The display density read in the constructor scales the margins.
 */
package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CredentialDisplay extends RelativeLayout {
    /**
     * Added to idOffset to give each view its own id; with idOffset 100 the views get 100, 101 and
     * 102, so two cards in one parent need offsets at least three apart.
     */
    private static final int ID_LINE1      = 0;
    private static final int ID_LINE2LEFT  = 1;
    private static final int ID_LINE2RIGHT = 2;
    private float scale = 1.0f;

    public CredentialDisplay(Context context) {
        super(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        scale = displayMetrics.density;
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private int GetMediumTextAppearance()
    {
        // Values above LOLLIPOP_MR1 mean API 23 or newer, where the Material medium style is used;
        // older releases get the Holo one.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return android.R.style.TextAppearance_Material_Medium;
        }
        else {
            return android.R.style.TextAppearance_Holo_Medium;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void SetTextAppearance(TextView textView, Context context, int nStyle)
    {
        // setTextAppearance(int) exists only from API 23, and earlier releases need the overload
        // taking a Context.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            textView.setTextAppearance( nStyle );
        }
        else {
            textView.setTextAppearance(context, nStyle );
        }
    }


    public void DisplayLine1(int idOffset, String text) {
        TextView line1 = new TextView(getContext());
        line1.setId(idOffset + ID_LINE1);
        SetTextAppearance(line1, getContext(), GetMediumTextAppearance());

        line1.setText(text);
        line1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        line1.setMaxLines(2);
        line1.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(AndroidUI.ToPixels(scale,10), 0, AndroidUI.ToPixels(scale,10), 0);

        // Aligning to both parent edges with WRAP_CONTENT stretches the view across the full width
        // minus the side margins, so long text wraps onto the second allowed line.
        lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        this.addView(line1, lparams);
    }

    public void DisplayLine2Left(int idOffset, String text) {
        TextView line2left = new TextView(getContext());
        line2left.setId(idOffset + ID_LINE2LEFT);
        SetTextAppearance(line2left, getContext(), GetMediumTextAppearance());
        line2left.setText(text);
        line2left.setSingleLine(true);
        line2left.setEllipsize(TextUtils.TruncateAt.END);
        line2left.setGravity(Gravity.START | Gravity.BOTTOM);
        line2left.setMinEms(5);
        // The fixed 14 sp size overrides the size set by the medium text appearance applied above.
        line2left.setTextSize(14.0f);
        line2left.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(AndroidUI.ToPixels(scale,10), 0, 0, 0);

        lparams.addRule(RelativeLayout.BELOW, idOffset + ID_LINE1);
        // LEFT_OF the right-hand view plus ALIGN_PARENT_LEFT bounds this view between the left
        // edge and the right text, so a long value is cut with an ellipsis instead of overlapping
        // it.
        lparams.addRule(RelativeLayout.LEFT_OF, idOffset + ID_LINE2RIGHT);

        lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Baseline alignment keeps both second-row texts on one line even though their gravities
        // differ.
        lparams.addRule(RelativeLayout.ALIGN_BASELINE, idOffset + ID_LINE2RIGHT);

        this.addView(line2left, lparams);
    }

    public void DisplayLine2Right(int idOffset, String text) {
        TextView line2right = new TextView(getContext());
        line2right.setId(idOffset + ID_LINE2RIGHT);
        SetTextAppearance(line2right, getContext(), GetMediumTextAppearance());
        line2right.setText(text);
        line2right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line2right.setMinEms(4);
        line2right.setTextSize(14.0f);
        line2right.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(AndroidUI.ToPixels(scale,10), 0, AndroidUI.ToPixels(scale,10), 0);

        lparams.addRule(RelativeLayout.BELOW, idOffset + ID_LINE1);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        this.addView(line2right, lparams);
    }
}
