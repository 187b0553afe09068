/*
 * Wraps AppInfoReader's static metadata lookups in overridable instance methods, so a subclass can
 * return different values.
 */
package com.lanrilor.sdk

import android.content.Context
import android.os.Bundle
import com.lanrilor.app.ComponentMarker

@ComponentMarker
open class AppMetaDataReader {
    open fun getAppMetaData(context: Context): Bundle {
        return AppInfoReader.getAppMetaData(context)
    }

    open fun hasAppMetaData(context: Context, key: String?) : Boolean {
        return AppInfoReader.getBooleanMetaData(context, key)
    }
}
