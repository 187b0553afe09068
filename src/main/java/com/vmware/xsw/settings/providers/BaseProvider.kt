/*
 * Supplies pass-through defaults for every provider operation: given a non-null context, each one
 * marks the result unmodified, and a null context is ignored. configured does nothing. Subclasses
 * such as AttributesProvider override only the operations they answer and inherit the rest.
 */
package com.vmware.xsw.settings.providers

open class BaseProvider: Provider() {

    override fun configured(context: Context?) {
        // Override in subclasses if needed
    }

    override fun count(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }

    override fun custom(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }

    override fun exists(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }

    override fun get(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }

    override fun remove(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }

    override fun set(context: Context?) {
        context?.run {
            setUnmodifiedResult()
        }
    }
}
