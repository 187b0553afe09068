package com.lanrilor.sdk.context.awsdkcontext.enrollment;

/**
 * {@link FlowStepCallback} is a callback interface, through which an UI handler step finishes off its task
 * and let anyone know about the work to be continued after the step.
 */

public interface FlowStepCallback {
    /**
     * Called by a UI step when its work is done, so the flow can continue.
     */
    void proceed();
}
