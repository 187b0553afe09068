package com.pspdfkit.annotations.actions;

/**
 * Base of the actions a link, widget or outline element triggers.
 */
public abstract class Action {
}
