package com.pspdfkit.ui.special_mode.controller;

/**
 * Both methods take the controller only as a receiver and have empty bodies, so calling them
 * changes nothing.
 */
public final class SpecialModeHelpersKt {
    /* Default implementation does nothing. */
    public static void enable(SpecialModeController _this) {}

    /* Default implementation does nothing. */
    public static void disable(SpecialModeController _this) {}
}
