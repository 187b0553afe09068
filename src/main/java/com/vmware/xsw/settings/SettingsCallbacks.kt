/*
 * Adapts Kotlin lambdas to the callback-object form of each Settings operation. Every function
 * wraps its lambda in the matching callback type and hands it, along with the unchanged arguments,
 * to the corresponding WithCallback method, which decides when the callback fires. All setters
 * share SetCallback; getters and the other queries have their own types. Because the functions are
 * inline and the lambda is crossinline, its body is copied into the callback object, and non-local
 * returns from it are not allowed.
 */
package com.vmware.xsw.settings

/**
 * Count results arrive as an Int together with an optional ASMError for the same keypath.
 */
public inline fun Settings.count(keypath: String,
                                 crossinline callback: (keypath: String, value: Int, exception: ASMError?) -> Unit) {
    // The keypath reported back is asserted non-null with !!, so a null keypath throws
    // NullPointerException before the caller's lambda runs; this pattern repeats in every wrapper
    // below.
    val cb = CountCallback { kp, v, ex -> callback(kp!!, v, ex) }
    countWithCallback(keypath, cb)
}

public inline fun Settings.custom(command: String,
                           keypath: String,
                           argument: Value?,
                           crossinline callback: (keypath: String, value: Value?, exception: ASMError?) -> Unit) {
    // Only custom passes a nullable Value both in, as the argument, and out, to the callback.
    val cb = CustomCallback { kp, v, ex -> callback(kp!!, v, ex) }
    customWithCallback(command, keypath, argument, cb)
}

public inline fun Settings.exists(keypath: String,
                           crossinline callback: (keypath: String, value: Boolean, exception: ASMError?) -> Unit) {
    val cb = ExistsCallback { kp, v, ex -> callback(kp!!, v, ex) }
    existsWithCallback(keypath, cb)
}

/**
 * The defaultValue is forwarded untouched, so any fallback to it happens inside
 * getBooleanWithCallback; the other typed getters work the same way.
 */
public inline fun Settings.getBoolean(keypath: String,
                                      defaultValue: Boolean,
                                      crossinline callback: (keypath: String, value: Boolean, exception: ASMError?) -> Unit) {
    val cb = GetBoolCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getBooleanWithCallback(keypath, defaultValue, cb)
}

/**
 * getData takes no default, unlike the other getters.
 */
public inline fun Settings.getData(keypath: String,
                            crossinline callback: (keypath: String, value: ByteArray, exception: ASMError?) -> Unit) {
    val cb = GetDataCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getDataWithCallback(keypath, cb)
}

public inline fun Settings.getDouble(keypath: String,
                              defaultValue: Double,
                              crossinline callback: (keypath: String, value: Double, exception: ASMError?) -> Unit) {
    val cb = GetDoubleCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getDoubleWithCallback(keypath, defaultValue, cb)
}

public inline fun Settings.getFloat(keypath: String,
                             defaultValue: Float,
                             crossinline callback: (keypath: String, value: Float, exception: ASMError?) -> Unit) {
    val cb = GetFloatCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getFloatWithCallback(keypath, defaultValue, cb)
}

public inline fun Settings.getInt(keypath: String,
                           defaultValue: Int,
                           crossinline callback: (keypath: String, value: Int, exception: ASMError?) -> Unit) {
    val cb = GetIntCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getIntWithCallback(keypath, defaultValue, cb)
}

public inline fun Settings.getString(keypath: String,
                              defaultValue: String,
                              crossinline callback: (keypath: String, value: String, exception: ASMError?) -> Unit) {
    val cb = GetStringCallback { kp, v, ex -> callback(kp!!, v, ex) }
    getStringWithCallback(keypath, defaultValue, cb)
}

/**
 * Removal reports only the keypath and an optional error, so its lambda has two parameters.
 */
public inline fun Settings.remove(keypath: String,
                           crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = RemoveCallback { kp, ex -> callback(kp!!, ex) }
    removeWithCallback(keypath, cb)
}

/**
 * Setters report no value, so one two-parameter SetCallback shape serves every value type.
 */
public inline fun Settings.setBoolean(keypath: String,
                               value: Boolean,
                               crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setBooleanWithCallback(keypath, value, cb)
}

public inline fun Settings.setData(keypath: String,
                            value: ByteArray,
                            crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setDataWithCallback(keypath, value, cb)
}

public inline fun Settings.setDouble(keypath: String,
                              value: Double,
                              crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setDoubleWithCallback(keypath, value, cb)
}

public inline fun Settings.setFloat(keypath: String,
                             value: Float,
                             crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setFloatWithCallback(keypath, value, cb)
}

public inline fun Settings.setInt(keypath: String,
                           value: Int,
                           crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setIntWithCallback(keypath, value, cb)
}

/**
 * Same as the other setters, but the String value is passed through as is.
 */
public inline fun Settings.setString(keypath: String,
                              value: String,
                              crossinline callback: (keypath: String, exception: ASMError?) -> Unit) {
    val cb = SetCallback { kp, ex -> callback(kp!!, ex) }
    setStringWithCallback(keypath, value, cb)
}
