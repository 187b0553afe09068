// Stand-in for the PDF kit's renderer UI: the item decoration of its property inspector; draws nothing.
package com.pspdfkit.internal.ui.inspector;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.inspector.PropertyInspector;

public class InspectorItemDecoration extends PropertyInspector.ItemDecoration {

    public InspectorItemDecoration(@NonNull Context context, @Nullable AttributeSet attrs) {
    }
}
