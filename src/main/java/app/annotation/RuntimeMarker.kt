/*
 * Defines a marker annotation that is kept at runtime for reflection.
 */
package app.annotation

@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeMarker
