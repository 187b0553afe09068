package com.pspdfkit.ui.drawable;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.Preconditions;

/**
 * Drawable that holds a matrix.
 */
public abstract class MatrixDrawable extends Drawable {

    /**
     * Final and created once, so getMatrix always returns this same instance for the whole life of
     * the drawable.
     */
    @NonNull private final Matrix matrix = new Matrix();

    /**
     * Returns the current local matrix.
     */
    @NonNull
    protected final Matrix getMatrix() {
        // The live matrix is returned rather than a copy, so a subclass that changes it changes
        // what the drawable uses.
        return matrix;
    }

    /**
     * Copies the given matrix into the local matrix.
     * @param matrix the matrix to copy.
     */
    public void setMatrix(@NonNull Matrix matrix) {
        Preconditions.requireArgumentNotNull(matrix, "matrix");
        // Copies the values in, so later changes to the argument do not affect this drawable.
        this.matrix.set(matrix);
    }
}
