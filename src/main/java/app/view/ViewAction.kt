package app.view

import android.view.View
import com.lanrilor.login.session.SessionManager

/**
 * Common interface for view actions that can be applied on a view.
 */
interface ViewAction {
    /**
     * Applies an action on the view.
     * By default it reschedules the session refresh.
     *
     * @param view In which view this action is applied.
     */
    fun apply(view: View) {
        // Any view action that keeps this default keeps the session alive, since applying it
        // reschedules the refresh.
        SessionManager.getInstance(view.context).scheduleRefresh()
    }
}
