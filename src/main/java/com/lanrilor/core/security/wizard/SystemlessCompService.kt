/*
 * Bound service whose binder reports whether the service process's own mount table contains any of
 * four blocklisted path strings.
 */
package com.lanrilor.core.security.wizard

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import app.codec.StringDecoder3
import com.bradaria.credentialext.d.Logs
import java.io.File

private const val TAG = "SyslessCompDetector"

class SystemlessCompService : Service() {

    /**
     * These strings are decoded once per service instance, when the instance is constructed.
     */
    private val blocklistedPaths = arrayOf(
        StringDecoder3.decodeSegment("", '\u008b', '\u0002'),
        StringDecoder3.decodeSegment("", '\u00e2', '\u0002'),
        StringDecoder3.decodeSegment("", '\u0095', '\u0004'),
        StringDecoder3.decodeString("", '\t', '\u009a', '\u0003')
    )

    private val binder = object : SystemlessCompDetector.Stub() {
        override fun isSystemless(): Boolean {
            val pid=Process.myPid()
            var count =0
            // The mount list is read for the service's own pid, taken from Process.myPid.
            val file = File(String.format("/proc/%d/mounts", pid))
            val lines: List<String> = file.readLines()
            // Every line is checked against every path, so count tallies all matches. A single
            // match is enough to return true.
            lines.forEach { line ->
                blocklistedPaths.forEach { path ->
                    if (line.contains(path)) {
                        Logs.debug(TAG,"Blocklisted Path found $path")
                        count++
                    }
                }

            }
            Logs.debug(TAG,"Total no of path count $count")
            return (count>0)
        }
    }

    /**
     * Every bind to this service instance receives the same binder object.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }


}
