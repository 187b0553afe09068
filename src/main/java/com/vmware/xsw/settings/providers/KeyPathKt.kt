package com.vmware.xsw.settings.providers

/**
 * Extension property to get the key relative to the providers base-schema from the context.
 * Ex: a keypath of "system.memoryStatus.usedBytes" with a base-schema of "system.memoryStatus" gives a keyName of
 * "usedBytes". If the base-schema is not a prefix of the keypath, the keyName is empty.
 */
internal val Context.keyName: String
    get() {
        // No base schema, or the keypath is the base schema itself.
        val schema = baseSchema
        val fullKeyPath = keypath
        // An empty schema or an exact match returns the whole keypath, e.g. schema "a.b" with
        // keypath "a.b" gives "a.b".
        if ((schema == "") || (schema == fullKeyPath)) {
            return fullKeyPath
        }

        // Make sure the base schema is a prefix for the full keypath.
        if (!fullKeyPath.startsWith(schema)) {
            // The empty name matches no supported key, so lookups fall to their unsupported
            // branch.
            return ""
        }
        // Assumes a "." follows the schema; schema "a" with keypath "ab.c" would give ".c" minus
        // one char, i.e. "b.c"... here "a.b" with "a.b.c" gives "c".
        return fullKeyPath.substring(schema.length + 1) // (Extra 1 for the "." in between)
    }
