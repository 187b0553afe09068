/*
 * Callback contract through which a DestroyPolicy event is delivered to the implementer.
 */
package com.lanrilor.sdk.context.awsdkcontext.lifecycle

interface DestroyListener {
    fun onEvent(event: DestroyPolicy.Event)
}
