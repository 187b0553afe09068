/*
 * A handle to a shown dialog that can be cancelled or dismissed, with listener interfaces that
 * receive the same handle and short constants for idle, active and done states.
 */
package com.lanrilor.ui.widget;

public interface DialogHandle
{
    void cancel();
    void dismiss();
    
    public interface CancelListener
    {
        public void onCancelled(DialogHandle cancelledDialog);
    }

    public interface DismissListener
    {
        public void onDismissed(DialogHandle dialogDismissed);
    }

    public interface ActionResultListener
    {
        public void onActionPerformed(DialogHandle actionPerformedDialog, int actionResultId);
    }
    
    public static final short STATE_IDLE = 0;
    public static final short STATE_ACTIVE = 1;
    public static final short STATE_DONE = 2;
}
