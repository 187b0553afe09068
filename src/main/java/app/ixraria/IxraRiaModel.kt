package app.ixraria

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks the data classes of the conditional access model.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class IxraRiaModel
