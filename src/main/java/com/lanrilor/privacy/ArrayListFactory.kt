/*
 * Supplies a new empty ArrayList on each call, as a function object.
 */
package com.lanrilor.privacy

import java.util.ArrayList

internal object ArrayListFactory : () -> ArrayList<Any> {
    override fun invoke(): ArrayList<Any> {
        return ArrayList()
    }
}
