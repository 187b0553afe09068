/*
 * Runs a rendition action by loading its screen annotation for the view's current document and
 * passing the result or error to RenditionResultHandler or RenditionErrorHandler on the main
 * thread.
 */
package com.pspdfkit.internal

import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.ActionContext
import com.pspdfkit.annotations.actions.RenditionAction
import com.pspdfkit.internal.views.document.DocumentView
import io.reactivex.android.schedulers.AndroidSchedulers

internal class RenditionActionHandler(private val documentView: DocumentView) : ActionExecutor {

    override fun executeAction(action: Action, context: ActionContext): Boolean {
        // The cast assumes only rendition actions are routed here; any other action type throws.
        val renditionAction = action as RenditionAction
        // Returns false without subscribing when no document is loaded; true only means the lookup
        // was started.
        val document = documentView.document ?: return false

        renditionAction.getScreenAnnotationAsync(document)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RenditionResultHandler(this, renditionAction), RenditionErrorHandler)

        return true
    }
}
