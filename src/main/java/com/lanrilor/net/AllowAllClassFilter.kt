/*
 * A MessageHelper whose accept returns true for any class passed in.
 */
package com.lanrilor.net

class AllowAllClassFilter : MessageHelper {
    override fun accept(clazz: Class<*>): Boolean {
        return true
    }
}
