package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.bookmarks.Bookmark;

/*
 * Stand-in for the PDF kit's shared services holder (its analytics client belongs to the kit's
 * renderer UI, not rebuilt): the analytics events its inspectors send go nowhere.
 */
public final class SharedServices {

    private static final Analytics ANALYTICS = new Analytics();

    private SharedServices() {
    }

    @NonNull
    public static Analytics getAnalytics() {
        return ANALYTICS;
    }

    public static final class Analytics {

        @NonNull
        public Event event(@NonNull String name) {
            return new Event();
        }
    }

    public static final class Event {

        @NonNull
        public Event addString(@NonNull String key, @NonNull String value) {
            return this;
        }

        @NonNull
        public Event addInt(@NonNull String key, int value) {
            return this;
        }

        @NonNull
        public Event addBookmarkData(@NonNull Bookmark bookmark) {
            return this;
        }

        public void send() {
        }
    }
}
