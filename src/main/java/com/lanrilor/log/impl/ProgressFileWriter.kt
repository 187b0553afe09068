/*
 * Writes text to a file like FileWriter. After writes, it passes the file's path and its length on
 * disk to progressListener when one is set.
 */
package com.lanrilor.log.impl

import app.annotation.RuntimeMarker
import java.io.File
import java.io.FileWriter

@RuntimeMarker
open class ProgressFileWriter(val file: File, val append: Boolean = false): FileWriter(file, append) {

    var progressListener: ((String, Long) -> Unit)? = null

    override fun write(cbuf: CharArray?, off: Int, len: Int) {
        super.write(cbuf, off, len)
        // The length comes from the file on disk, so characters still buffered in the writer are
        // not yet counted.
        progressListener?.invoke(file.path, file.length())
    }

    override fun write(str: String?, off: Int, len: Int) {
        super.write(str, off, len)
        progressListener?.invoke(file.path, file.length())
    }

    override fun write(cbuf: CharArray?) {
        super.write(cbuf)
        progressListener?.invoke(file.path, file.length())
    }

    override fun write(str: String?) {
        super.write(str)
        progressListener?.invoke(file.path, file.length())
    }

}
