/*
 * Declares a string tag that is private to this file.
 */
package com.lanrilor.login

private const val initializerTag: String = "OperationalDataInitializer"
