/*
 * Declares how a setup screen hides progress and shows messages, setup or an error.
 */
package com.lanrilor.login.ui.view;

public interface SetupView extends BaseView
{
    void hideProgress();

    void showSetupMessage(String message);

    void showSetup();

    void showError();
}
