/*
 * Declares one method through which callers obtain a CopyPasteManager instance.
 */
package app.contract

interface Provider2 {
    fun provide(): CopyPasteManager
}
