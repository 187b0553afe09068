/*
 * Declares a marker annotation kept at runtime, so reflection can detect it.
 */
package app.card.binding

@Retention(AnnotationRetention.RUNTIME)
annotation class RetainedMarker
