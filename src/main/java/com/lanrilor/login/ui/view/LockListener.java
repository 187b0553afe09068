/*
 * Declares callbacks for lock and unlock events.
 */
package com.lanrilor.login.ui.view;

public interface LockListener
{
    void onLock();

    void onUnlock();
}
