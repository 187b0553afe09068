package com.lanrilor.login.ui.view;

/**
 * Base interface for views in the MVP architecture.
 * Presenters call methods on the views to notify them of changes.
 */
public interface BaseView
{
}
