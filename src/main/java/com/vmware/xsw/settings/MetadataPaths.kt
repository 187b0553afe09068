package com.vmware.xsw.settings

private const val metadataKey = "_asm_metadata"
private const val childrenKey = "children"

/**
 * Returns the keypath of the child identified by `childIndex` directly below `principal`
 */
public fun childPath(principal: String, childIndex: Int): String {
    // For example, childPath("a.b", 2) gives "a.b._asm_metadata.children[2]"; the index is not
    // range checked.
    return "$principal.$metadataKey.$childrenKey[$childIndex]"
}

public fun isChildrenSpecifier(specifier: String): Boolean {
    // Compares against the bare "children" segment only, without metadata prefix or index.
    return specifier == childrenKey
}
