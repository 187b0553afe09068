/*
 * Checks by fully qualified name whether a class can be loaded. A missing class yields false or
 * null instead of an exception.
 */
package com.lanrilor.util

class ClassLookup {
    fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className) != null
        } catch (cause: ClassNotFoundException) {
            false
        }
    }

    fun loadClassOrNull(className: String): Class<*>? {
        return try {
            Class.forName(className)
        } catch (exception: ClassNotFoundException) {
            val message = "Class not found: '$className'"
            null
        }
    }
}
