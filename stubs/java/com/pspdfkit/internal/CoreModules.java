// Stand-in for the PDF kit's core modules (the bitmap pool and threading of its native-backed core): new bitmaps, none kept; background work on the kit's thread pool.
package com.pspdfkit.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Scheduler;

public final class CoreModules {

    private static final BitmapPool BITMAP_POOL = new BitmapPool();
    private static final Threading THREADING = new Threading();

    private CoreModules() {
    }

    @NonNull
    public static BitmapPool getBitmapPool() {
        return BITMAP_POOL;
    }

    @NonNull
    public static Threading getThreading() {
        return THREADING;
    }

    public static final class BitmapPool {

        @NonNull
        public Bitmap obtainBitmap(int width, int height) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public void recycleBitmap(@Nullable Bitmap bitmap) {
        }
    }

    public static final class Threading {

        @NonNull
        public Scheduler getBackgroundScheduler() {
            return Modules.getThreadPool();
        }
    }
}
