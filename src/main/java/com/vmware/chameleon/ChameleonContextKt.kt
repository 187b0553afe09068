/*
 * Fetches the application's ChameleonContext from any Context and throws IllegalArgumentException
 * if the Application doesn't implement it.
 */
@file:JvmName("ChameleonContextKt")

package com.vmware.chameleon

import android.content.Context

fun asChameleonContext(context: Context) =
    context.applicationContext as? ChameleonContext
        ?: throw IllegalArgumentException("context is not a Chameleon context")
