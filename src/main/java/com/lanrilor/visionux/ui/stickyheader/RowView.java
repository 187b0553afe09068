package com.lanrilor.visionux.ui.stickyheader;

import androidx.annotation.Nullable;

import com.lanrilor.visionux.ui.stickyheader.data.ViewProperties;

/**
 * A row of the sticky-header list: it knows its place in the list (group or child, position).
 */
public interface RowView {

    @Nullable
    ViewProperties getProperties();

    void setProperties(@Nullable ViewProperties properties);
}
