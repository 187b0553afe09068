/*
 * Callbacks the account presenter uses to show a message or progress and to obtain a Context.
 */
package com.lanrilor.login.ui.settings.account;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

interface AccountSettingsView
{
    void showMessage(@StringRes int res);

    void showProgress();

    @NonNull
    Context getContext();


}
