/*
 * Keeps a global flag that only enable and disable can change, and resolves a view's final size
 * from its desired size and a parent MeasureSpec.
 */
package app.card.binding

import android.view.View

class MeasureHelper {

    companion object {
        @JvmStatic
        var isEnabled: Boolean = false
            private set

        @JvmStatic
        fun resolveMeasure(desiredSize: Int, measureSpec: Int): Int {
            var result: Int = 0
            val specMode: Int = View.MeasureSpec.getMode(measureSpec)
            val specSize: Int = View.MeasureSpec.getSize(measureSpec)

            // EXACTLY takes the spec size, AT_MOST caps the desired size (desired 300, spec 200
            // gives 200), and UNSPECIFIED keeps the desired size.
            when (specMode) {
                View.MeasureSpec.EXACTLY -> result = specSize
                View.MeasureSpec.AT_MOST -> result = Math.min(desiredSize, specSize)
                View.MeasureSpec.UNSPECIFIED -> result = desiredSize
                else -> {
                    throw IllegalArgumentException()
                }
            }

            return result
        }

        @JvmStatic
        fun disable() {
            isEnabled = false
        }

        @JvmStatic
        fun enable() {
            isEnabled = true
        }
    }
}
