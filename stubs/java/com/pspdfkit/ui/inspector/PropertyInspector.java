package com.pspdfkit.ui.inspector;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the PDF kit's property inspector (a panel of its renderer UI, not rebuilt): only the
 * item decorations its layout reads; it has none and draws nothing.
 */
public class PropertyInspector {

    @NonNull
    public List<ItemDecoration> getItemDecorations() {
        return Collections.emptyList();
    }

    public void setId(int id) {
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
    }

    public void addItemDecoration(@NonNull ItemDecoration decoration) {
    }

    public void removeItemDecoration(@NonNull ItemDecoration decoration) {
    }

    public void removeAllItemDecorations() {
    }

    public void setInspectorViews(@NonNull List<InspectorView> inspectorViews, boolean animate) {
    }

    public void setTitle(@StringRes int title) {
    }

    public abstract static class ItemDecoration {

        public void getItemOffsets(@NonNull Rect outRect, @NonNull InspectorView view, @NonNull PropertyInspector parent) {
        }

        public void onDraw(@NonNull Canvas canvas, @NonNull PropertyInspector parent) {
        }

        public void onDrawOver(@NonNull Canvas canvas, @NonNull PropertyInspector parent) {
        }
    }
}
