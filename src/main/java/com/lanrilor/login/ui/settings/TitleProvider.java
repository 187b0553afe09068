/*
 * Lets a settings pane supply the string resource id of its title.
 */
package com.lanrilor.login.ui.settings;

import androidx.annotation.StringRes;

public interface TitleProvider
{
    @StringRes
    int getTitleRes();
}
