package com.lanrilor.log

/**
 * Base class to handle structured Log collection
 */
open class BaseLogRequest {
    interface RequestConstants {
        companion object {
            @SourceOnlyMarker
            const val ACTION_REGULAR = 1
            const val ACTION_TIMED = 2
        }

        @Retention(AnnotationRetention.SOURCE)
        annotation class SourceOnlyMarker
    }


    /**
     * ACTION_REGULAR is kept only in source, so the default action must stay a compile-time constant.
     */
    var action: Int = RequestConstants.ACTION_REGULAR

    /**
     * Captured at construction; two requests are equal only if created in the same millisecond
     * with the same action.
     */
    var timestamp = System.currentTimeMillis()


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BaseLogRequest
        if (action != other.action) return false
        if (timestamp != other.timestamp) return false
        return true
    }

    override fun hashCode(): Int {
        var result = action
        // Combines the action and timestamp in the usual way, consistent with equals.
        result = 31 * result + timestamp.hashCode()
        return result
    }


}
