/*
 * Extends the header click callback with a notice that carries the changed header text.
 */
package com.lanrilor.login.ui.settings;

import androidx.annotation.NonNull;

import com.lanrilor.login.ui.settings.model.CustomHeader;

public interface CustomHeaderListener extends CustomHeader.OnHeaderClickListener
{
    void onHeaderChanged(@NonNull String header);
}
