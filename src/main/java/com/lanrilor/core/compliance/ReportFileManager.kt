/*
 * Stores compliance report lines as text files in a folder under the app's files directory.
 * writeReport appends one line per call and, once the current file reaches 29 lines, renames it to
 * the archive, replacing any older archive. readReport returns the current lines followed by
 * archive lines, skipping as many archive lines as the current file holds. clearReports deletes
 * both files and the folder.
 */
package com.lanrilor.core.compliance

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

private const val TAG = "ReportFileUtils"

class ReportFileManager {

    /**
     * Read at construction, so creating an instance throws if ComplianceManager.appContext is
     * null.
     */
    private val context: Context = ComplianceManager.appContext!!

    fun hasCurrentReport(): Boolean {
        val folder = File(context.filesDir, REPORTS_DIR)
        return folder.exists() && File(folder, CURRENT_REPORT_FILE).exists()
    }

    @Throws(FileNotFoundException::class)
    fun readReport(): List<String> {
        val data = mutableListOf<String>()
        val reportFolder = File(context.filesDir, REPORTS_DIR)
        val file = File(reportFolder, CURRENT_REPORT_FILE)
        // Starts at 1, so after reading n lines it equals n + 1.
        var linesRead = 1

        if (reportFolder.exists() && file.exists()) {
            file.bufferedReader().use { reader ->
                ComplianceLogger.logDebug(TAG, "uses lines")
                reader.lineSequence().forEach {
                    data.add(it)
                    linesRead++
                }
            }

            // For example, with 10 current lines linesRead is 11, which is below 29, so the
            // archive is read and its first 10 lines are skipped. With 28 current lines linesRead
            // is 29, so the archive is not read.
            if (linesRead < MAX_REPORT_LINES - 1) {
                val archiveFile = File(reportFolder, ARCHIVE_FILE)
                if (archiveFile.exists()) {
                    archiveFile.bufferedReader().use { reader ->
                        reader.lineSequence().drop(linesRead - 1).forEach {
                            data.add(it)
                        }
                    }
                }
            }
        }

        return data
    }

    fun clearReports() {
        val reportFolder = File(context.filesDir, REPORTS_DIR)

        if (reportFolder.exists()) {
            ComplianceLogger.logInfo(TAG, "Report folder exists")

            // A null file list makes this throw.
            val reportFiles = reportFolder.listFiles()
            reportFiles!!.forEach {
                it.delete()
            }
        }
        // Runs even when the folder is missing, in which case the delete simply returns false.
        reportFolder.delete()
    }

    fun writeReport(payload: String) {
        // Blank payloads are ignored, so no empty lines are written.
        if (payload.isBlank()) {
            return
        }
        val reportFolder = File(context.filesDir, REPORTS_DIR)

        if (!reportFolder.exists()) {
            reportFolder.mkdirs()
        }

        val file = File(reportFolder, CURRENT_REPORT_FILE)
        // Creating the file first lets the reader below open it on the first write.
        file.createNewFile()

        file.bufferedReader().use {  reader ->
            val lineNums = reader.lineSequence().count()
            // With 29 or more lines the current file becomes the archive, and the append below
            // then starts a new current file holding just this payload.
            if (lineNums >= MAX_REPORT_LINES - 1) {
                // Delete archive if exists
                val archiveFile = File(reportFolder, ARCHIVE_FILE)
                if (archiveFile.exists()) {
                    archiveFile.delete()
                }
                // rename the current result as archive
                file.renameTo(archiveFile)
            }
        }

        ComplianceLogger.logDebug(TAG, "write result to file")
        file.appendText(payload + "\n")
    }

}
