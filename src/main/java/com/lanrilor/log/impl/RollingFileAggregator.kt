package com.lanrilor.log.impl

import android.text.TextUtils
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import app.annotation.RuntimeMarker
import com.lanrilor.log.LogSchema
import com.lanrilor.log.LogSelection
import com.lanrilor.log.RollingLogPipeline
import com.lanrilor.util.LanriLorLog
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Implementation of [RollingLogPipeline] that aggregates logs into rolling files. It uses a concurrent
 * linked queue of Strings to accept and queue writing, with an internal coroutine scope handling
 * IO operations for a global usage in the provided [LogSchema]. It can also manage a schema change
 * internally, or be used as the main reference to enforce the schema.
 *
 * It will output writes to [schema] [LogSchema.folderPath], and create files of a maximum size of
 * [LogSchema.batchSize], with a maximum total file count of [LogSchema.maxFileCount], and files
 * older than [LogSchema.expirationTime] will be deleted.
 */
@RuntimeMarker
internal class RollingFileAggregator(schema: LogSchema) : RollingLogPipeline {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    companion object {
        internal const val TAG = "SDKRollingFileAggregator"
        const val ACTIVE_SUFFIX = "_active.txt"
        val scope = CoroutineScope(Dispatchers.IO)
    }

    private var folder: File? = null
    private var activeFile: File? = null
    private var activeWriter: ProgressFileWriter? = null
    private var bufferedWriter: BufferedWriter? = null
    private var bytesWritten: Long = 0
    private var active: Boolean = false
    private var rollJob: Job? = null
    private var closeJob: Job? = null

    /**
     * Handler for errors when ingesting logs, defaults to NULL. If set, a write error disables the
     * aggregator and is passed to it; otherwise the aggregator tries to recover by rolling over the file.
     */
    override var errorHandler: ((Throwable) -> Unit)? = null

    private var rollListener: ((String) -> Unit)? = null

    /** Event handler for file rollover, called with the path of the archived file  */
    override var onWrite: ((String) -> Unit)?
        get() = rollListener
        set(value) {
            rollListener = value
        }

    /**
     * ProgressFileWriter reports the running byte count here; a count of zero while the active
     * file is gone means it was deleted under the writer, so the aggregator deactivates and
     * flush() reopens a fresh active file.
     */
    private val rollWatcher: (String, Long) -> Unit = { _, bytes ->
        bytesWritten = bytes

        // If the rolling file was removed, re-initialize the aggregator
        if (bytesWritten == 0L && activeFile?.exists() != true) {
            Log.w(TAG, "Rolling file has been removed. Reinitializing aggregator")
            active = false
            flush()
        }
    }

    private val lock = ReentrantLock()
    private val pendingEntries = ConcurrentLinkedQueue<String>()

    override val timeoutMillis: Long
        get() {

            // Archived names are "<start>_<end>.txt" and the active one "<start>_active.txt", so a
            // plain string sort orders files by start time. When more files exist than
            // maxFileCount allows, the end time of the archive just before the newest maxFileCount
            // archives becomes a purge cutoff; with maxFileCount 3 and six files, index 1 is read.
            val oldestInRange = folder?.list().let { list ->
                if (list.isNullOrEmpty() || list.size - 1 <= schema.maxFileCount) return@let 0L
                list.sort()
                parseFileTimes(list[list.size - 2 - schema.maxFileCount]).second
            }

            val expiredTimestamp = System.currentTimeMillis() - schema.expirationTime

            // The later of the count-based cutoff and the expiration cutoff wins, so rollover
            // purges files that break either limit.
            return if (oldestInRange > expiredTimestamp) oldestInRange else expiredTimestamp
        }

    private var schema: LogSchema

    init {
        this.schema = schema

        ensureFolder(this.schema.folderPath)
    }

    @WorkerThread
    private fun closeWriter() {
        try {
            bufferedWriter?.close()
        } catch (ignored: IOException) {
        }
        bufferedWriter = null
        activeWriter = null
    }

    /**
     * Poll all queued items and write them to file.
     * Close files and open files if needed.
     */
    @WorkerThread
    private fun drainQueue() {
        try {
            lock.lock()
            // The loop stops once the aggregator is deactivated or the coroutine is interrupted,
            // so entries queued after close stay unwritten.
            while (active && pendingEntries.isNotEmpty() && !Thread.interrupted()) {
                try {
                    if (needsRollover()) {
                        val fileName = rollover()
                        if (!TextUtils.isEmpty(fileName)) {
                            // rollover() returned a non-empty name, so the !! cannot throw here.
                            onWrite?.invoke(fileName!!)
                        }
                    }
                    bufferedWriter?.let { writer ->
                        writer.write(pendingEntries.poll())
                        writer.newLine()
                    }
                } catch (e: IOException) {
                    // With a handler set, one write error disables the aggregator; without one,
                    // the aggregator rolls to a new file and the failed entry is already gone from
                    // the queue.
                    if (this.errorHandler != null) {
                        active = false
                        this.errorHandler?.invoke(e)
                        break
                    }
                    rollover()
                    break
                }
            }
        } finally {
            lock.unlock()
        }
    }

    private fun parseFileTimes(lastFileName: String): Pair<Long, Long> {
        return try {
            val split = lastFileName
                .replace(".txt", "")
                .split("_")

            // The ".txt" strip runs before this check, so the segment never holds the whole suffix
            // and this branch is not taken for an active file. The catch below maps any name that
            // doesn't split into two numeric parts to (-1, -1).
            if (split[1].contains(ACTIVE_SUFFIX))
                Pair(split[0].toLong(), -1L)
            else
                Pair(split[0].toLong(), split[1].toLong())

        } catch (e: Exception) {
            Pair(-1L, -1L)
        }
    }

    private fun listFilesInRange(request: LogSelection.TimeRangeSelection): List<String>? {
        LanriLorLog.debug(TAG, "getting time based files from folder $folder ${folder?.list()?.size}")
        val dirFiles = folder?.list() ?: arrayOf()
        try {
            if (dirFiles.isEmpty()) {
                return null
            }
            val files = mutableListOf<String>()
            dirFiles
                .forEach { file ->
                    if (file.contains(ACTIVE_SUFFIX)) {
                        return@forEach
                    }
                    val fileTimes = parseFileTimes(file)

                    // Files whose times could not be parsed are never selected, so this purge
                    // never deletes stray files in the folder.
                    if (fileTimes.first != -1L && fileTimes.second != -1L &&
                        // If lowerTime is 0, we want to filter all files with a latest timestamp less or equal to
                        // upperTime
                        if (request.from == 0L)
                            fileTimes.second <= request.to
                        // If upperTime is 0, we want to filter all files with an earliest timestamp greater or equal to
                        // lowerTime
                        else if (request.to == 0L)
                            fileTimes.first >= request.from
                        else
                            fileTimes.first >= request.from && fileTimes.first < request.to
                    ) {
                        files.add(file)
                    }
                }
            return files.map {
                folder!!.path + File.separator + it
            }
        } catch (e: Exception) {
            errorHandler?.invoke(e)
            return null
        }
    }

    private fun openWriter(): BufferedWriter? {
        // Check storage location
        if (!ensureFolder(schema.folderPath)) {
            LanriLorLog.warn(TAG, "Folder doesn't exist and could not be created")
            return null
        }

        // An active file left in the folder is reused, so entries keep going to the same file
        // across restarts when appendActive is set.
        val file = folder?.list()?.firstOrNull { it.endsWith(ACTIVE_SUFFIX) }.let {
            if (it.isNullOrBlank()) {
                // No active file found, start a new one
                System.currentTimeMillis().toString() + ACTIVE_SUFFIX
            } else it
        }
        return createWriter(file)
    }

    private fun ensureFolder(folderPath: String): Boolean {
        if (folder == null || folder!!.path != File(folderPath).path) folder = File(folderPath)
        // The folder follows the current schema path.
        return folder!!.run { exists() || mkdirs() }
    }

    private fun archiveActiveFile(): String? {
        val file = activeFile?.takeIf { it.exists() } ?: return null
        // The active suffix becomes the archive time, so "<start>_active.txt" turns into
        // "<start>_<now>.txt".
        val newName = file.absolutePath.replace(ACTIVE_SUFFIX, "_${System.currentTimeMillis()}.txt")
        val newFile = File(newName)
        file.renameTo(newFile)
        // An empty archive is deleted and reported as null, so no rollover event fires for a file
        // with no entries.
        return if (newFile.length() == 0L) {
            newFile.delete()
            null
        } else {
            newFile.path
        }
    }

    private fun createWriter(filename: String): BufferedWriter? {
        if (!ensureFolder(schema.folderPath)) return null

        val created = File(folder, filename).takeIf {
            it.exists() || it.createNewFile()
        } ?: return null

        closeWriter()
        activeFile = created
        activeWriter = ProgressFileWriter(created, schema.appendActive)
        activeWriter?.progressListener = rollWatcher
        bufferedWriter = BufferedWriter(activeWriter, schema.bufferSize)
        bytesWritten = created.length()
        return bufferedWriter
    }

    private fun scheduleRoll() {
        // At most one drain job runs at a time; entries added while it runs are picked up by its
        // loop.
        if (active && rollJob?.isActive != true) {
            rollJob = launchRollJob()
        }
    }

    @WorkerThread
    private fun rollover(): String? {
        return try {
            lock.lock()

            // Close current writer
            closeWriter()

            // Archive the current file
            val archivedFile = archiveActiveFile()

            // Create new writer
            val newWriterError = createWriter(System.currentTimeMillis().toString() + ACTIVE_SUFFIX)
            // If no new active file can be created, queued entries are dropped and the aggregator
            // stops accepting entries until flush() succeeds again.
            if (newWriterError == null) {
                pendingEntries.clear()
                active = false
            }

            // Purge older files
            listFilesInRange(LogSelection.TimeRangeSelection(0, timeoutMillis))?.forEach { File(it).delete() }

            archivedFile
        } catch (ioError: IOException) {
            errorHandler?.invoke(ioError)
            LanriLorLog.error(TAG, "error rolling over file", ioError)
            null
        } finally {
            lock.unlock()
        }
    }

    /**
     * Check if rolling is needed.
     */
    private fun needsRollover(): Boolean {
        val needsRollover = activeFile?.let {
            // The buffer size is added because up to that many bytes may still sit unflushed in
            // the BufferedWriter. With batchSize 100000 and bufferSize 8192, rollover starts once
            // 91808 bytes are on disk.
            bytesWritten + schema.bufferSize >= schema.batchSize
        }
        if (needsRollover == null) {
            LanriLorLog.verbose(TAG, "Rollover check executed with no active file")
        }
        return needsRollover == true
    }

    fun launchCloseJob() = scope.launch {
            lock.lock()
            try {
                closeWriter()
                folder = null
                activeFile = null
                pendingEntries.clear()
            } finally {
                lock.unlock()
            }
    }

    fun launchInitJob() = scope.launch {
        lock.lock()
        try {
            active = openWriter() != null
            if (active) LanriLorLog.info(TAG, "Aggregator has been initialized")
        } catch (e: Exception) {
            errorHandler?.invoke(e)
            LanriLorLog.error(TAG, "Error initializing aggregator", e)
        } finally {
            lock.unlock()
        }
    }

    fun launchRollJob() = scope.launch {
        drainQueue()
    }

    fun launchUpdateSchemaJob() = scope.launch {
        try {
            LanriLorLog.debug(TAG, "Updating schema $schema")

            lock.lock()
            try {
                // A marker line is written before closing so the log shows where the old schema ended.
                if (bufferedWriter != null) {
                    bufferedWriter?.write("--- Aggregator schema has been updated ---")
                    bufferedWriter?.newLine()
                }
                // Close current writer
                closeWriter()
            } finally {
                lock.unlock()
            }

            // Update schema and flush to open a new writer
            schema = schema
            flush()
        } catch (e: Exception) {
            errorHandler?.invoke(e)
            LanriLorLog.error(TAG, "Error updating the schema ", e)
        }
    }

    override fun write(entry: String) {
        // Entries given before initialization or after close are dropped, not buffered.
        if (!active) return

        pendingEntries.add(entry)
        scheduleRoll()
    }

    /**
     * Writes a marker to the active log file, closes it and re-initializes the aggregator with the
     * given schema. If the aggregator is not initialized, the schema is only stored.
     */
    @Synchronized
    override fun setSchema(schema: LogSchema) {
        LanriLorLog.debug(TAG, "updateSchema() called")
        if (!active) {
            this.schema = schema
            return
        }

        if (this.schema == schema) {
            LanriLorLog.info(TAG, "Aggregator schema have not changed")
            return
        }

        // Deactivating first makes write drop entries until the update job calls flush() and
        // reopens the writer.
        active = false
        this.schema = schema
        launchUpdateSchemaJob()
        rollJob?.cancel()
    }

    @Synchronized
    override fun flush() {
        LanriLorLog.info(TAG, "Initializing aggregator")
        if (active) return
        launchInitJob()
    }

    @Synchronized
    override fun close() {
        // Listeners are cleared right away, so errors raised during the close job are not
        // reported.
        active = false
        closeJob = launchCloseJob()
        errorHandler = null
        onWrite = null
        rollJob?.cancel()

        // We need to wait until the job is done as it needs to close an open BufferedWriter.
        closeJob?.let {
            // This blocks the caller until the writer is closed, so buffered entries reach the
            // file before close() returns.
            runBlocking {
                it.join()
            }
        }
    }

    /**
     * Applies the given schema and initializes the aggregator, unless it is already initialized.
     */
    @Synchronized
    override fun applySchema(schema: LogSchema) {
        if (active) return
        this.schema = schema
        flush()
    }

    override val isActive: Boolean
        get() = active

    fun discardAll(): Boolean {
        LanriLorLog.debug(TAG, "discard all called")
        var result = true
        folder?.let { fld ->
            fld.listFiles().forEach { file ->
                result = file.delete() && result
            }
        }
        return result
    }

    override fun initialized(): Boolean {
        return active
    }

    @Synchronized
    @WorkerThread
    override fun query(request: LogSelection): List<String>? {
        LanriLorLog.debug(TAG, "get called")

        return when(request) {
            is LogSelection.AllSelection -> rollover()?.let {
                listOf(it)
            }

            is LogSelection.PathSelection -> listOf(request.path)

            is LogSelection.NameSelection -> {
                if(File(folder, request.name).exists()) {
                    listOf(folder!!.path + File.separator + request.name)
                }
                else null
            }

            is LogSelection.TimeRangeSelection -> listFilesInRange(request)
        }
    }

    @WorkerThread
    override fun accepts(request: LogSelection): Boolean {
        LanriLorLog.debug(TAG, "discard called")
        val files = query(request)
        LanriLorLog.debug(TAG, "discard files count ${files?.size}")
        try {
            // File.delete() reports failure by return value rather than by throwing, so undeleted
            // files still give true.
            files?.forEach { path ->
                File(path).delete()
            }
        } catch (e: IOException) {
            errorHandler?.invoke(e)
            LanriLorLog.error(TAG, "error discarding batch: ", e)
            return false
        }
        return true
    }
}
