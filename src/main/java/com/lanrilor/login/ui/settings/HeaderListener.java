/*
 * A callback that receives the header category views once they have been loaded.
 */
package com.lanrilor.login.ui.settings;

import androidx.annotation.NonNull;

import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;

import java.util.List;

public interface HeaderListener
{
    void onHeadersLoaded(@NonNull List<SdkHeaderCategoryView> headers);
}
