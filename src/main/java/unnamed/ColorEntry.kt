/*
 * Formats a named color as one Android resource color element.
 */
package unnamed

class ColorEntry(val name: String, private val hex: String) {
    override fun toString(): String {
        return "<color name=\"$name\">$hex</color>"
    }
}
