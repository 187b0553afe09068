/*
 * Holds the file name of a native shared library as a compile-time constant.
 */
package app.settings2

object LibraryNames {
    const val LIBRARY_NAME = "libmod_settings.so"
}
