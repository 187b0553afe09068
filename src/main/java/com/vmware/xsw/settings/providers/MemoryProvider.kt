/*
 * Holds settings in a private hash map keyed by full key path, so they last only as long as this
 * provider instance. Each operation returns early on a null context and answers through the
 * context: set stores the context's current result and marks it unmodified, and get returns the
 * stored value or marks the result unmodified when the key is absent.
 */
package com.vmware.xsw.settings.providers

import com.vmware.xsw.settings.Value

/**
 * Settings provider for temporarily storing settings in memory.
 * 
 * Note that all settings will be lost after the application has been terminated.
 */
open class MemoryProvider : BaseProvider() {

    private val storage = HashMap<String, Value>()


    override fun get(context: Context?) {
        context ?: return

        if (storage.containsKey(context.keypath)) {
            context.setResult(storage[context.keypath])
        }
        else {
            context.setUnmodifiedResult()
        }
    }

    override fun set(context: Context?) {
        context ?: return

        storage[context.keypath] = context.result
        context.setUnmodifiedResult()
    }

    override fun remove(context: Context?) {
        context ?: return

        context.setResult(Value.createWithBool(storage.remove(context.keypath) != null))
    }

    override fun exists(context: Context?) {
        context ?: return

        context.setResult(Value.createWithBool(storage.containsKey(context.keypath)))
    }

    override fun count(context: Context?) {
        context ?: return

        val keypath = context.keypath
        val subKeyPathComps = keypath.split('.')
        val subSet = mutableSetOf<String>()
        // Counts distinct child names one level below the key path, but only when the path itself
        // holds no value; for example, keys a.x, a.x.w and a.y.z under a give {x, y}, so 2.
        if (null == storage[keypath]) {
            val prefix = "$keypath."
            storage.filterKeys { k ->
                k.startsWith(prefix) && k.drop(prefix.length).split('.').count() <= 2
            }.forEach { (k, _) ->
                val subKeyPathComp = k.split('.')[subKeyPathComps.count()]
                subSet.add(subKeyPathComp)
            }
        }
        context.setResult(Value.createWithInt(subSet.size))
    }
}
