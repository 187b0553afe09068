package com.pspdfkit.ui;

import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Provides a set of page indexes.
 */
public interface PageIndexProvider {

    /**
     * Returns a set of page indexes, or null.
     *
     * @return the set of page indexes, or null.
     */
    @Nullable
    Set<Integer> getPageIndexes();
}
