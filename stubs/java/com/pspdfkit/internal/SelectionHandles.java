// Stand-in for the PDF kit's text selection handles (the draggable ends of a selection in its renderer UI, not rebuilt): only its listener and drag states; draws nothing.
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

public class SelectionHandles {

    /** Which handle, if any, is being dragged. */
    public enum DragStatus {
        NO_DRAG,
        DRAGGING_LEFT,
        DRAGGING_RIGHT
    }

    /** Told when a handle starts or stops being dragged. */
    public interface Listener {
        void onHandleDragStatusChanged(@NonNull DragStatus handleDragStatus);
    }
}
