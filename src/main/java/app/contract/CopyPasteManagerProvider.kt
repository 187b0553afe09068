/*
 * Supplies a CopyPasteManager to callers through one provide method.
 */
package app.contract

interface CopyPasteManagerProvider {
    fun provide(): CopyPasteManager
}
