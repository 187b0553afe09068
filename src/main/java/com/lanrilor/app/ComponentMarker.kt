package com.lanrilor.app

/** Marks a class bound in Koin. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ComponentMarker
