/*
 * Subclass of Exception that only passes its message up to Exception.
 */
package com.vmware.appsupportkit.Exceptions

class MaxImageLimitException (message:String): Exception(message) {
}
