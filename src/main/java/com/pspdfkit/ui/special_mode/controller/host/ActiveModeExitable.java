package com.pspdfkit.ui.special_mode.controller.host;

/**
 * Controller of a mode that can be exited.
 */
public interface ActiveModeExitable {
    /**
     * Called when there is a need to exit the active mode set up within the controller.
     */
    void exitActiveMode();
}
