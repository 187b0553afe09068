package com.lanrilor.net

/**
 * Lets the filter in use be swapped at runtime through AppResourceIds.
 */
interface MessageHelper {
    /**
     * Decides whether the given class is accepted.
     *
     * @param clazz The class to be checked.
     * @return `true` if it is accepted, otherwise `false`.
     */
    fun accept(clazz: Class<*>): Boolean
}
