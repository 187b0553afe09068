/*
 * Gathers user feedback into a FeedbackModel: sender details, app and platform labels, log file
 * references and screenshots. The public add methods check input early and record only light data.
 * Log files are checked for existence, MIME type and a shared size budget, and screenshots are
 * capped at three bitmaps held in memory. Later suspend methods do the file work.
 * saveAllAddedScreenshotsAsync writes the held bitmaps to disk as JPEGs and records their ids and
 * paths. updateScreenShot and updateLogFile read files from given paths and append Base64
 * attachments to the model.
 */
package com.vmware.appsupportkit

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.vmware.appsupportkit.Exceptions.MaxFileSizeLimitException
import com.vmware.appsupportkit.Exceptions.MaxImageLimitException
import com.vmware.appsupportkit.Exceptions.MimeTypeNotSupportedException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

class Feedback {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var feedbackModel = FeedbackModel()
    /**
     * Running total of the byte lengths of every accepted log file. It is compared against the
     * size cap in addLogFile and is only increased by files that pass.
     */
    private var totalLogFileSize: Long = 0
    private var images: ArrayList<Bitmap> = ArrayList()

    companion object {
        private const val screenShotDir = "appsupportkit1"
        private const val maxAllowedScreenShots = 3
        private val supportedMimeType = listOf("text/plain", "application/zip")
        // 3 * 1024 * 1024 = 3,145,728 bytes, shared by all log files together rather than applied
        // to each one.
        private const val maxSupportedTotalLogFileSize = 3 * 1024 * 1024
        private var platformType = "Android"
    }

    private fun getNewFileToSaveData(fileName: String, dirName: String): File {
        println("THREADCHECK :: worker :: getNewFileToSaveImage : ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        // Builds the target directory inside the app's internal files directory. mkdirs also
        // creates any missing parents, and the returned File is only a handle that is not yet
        // created.
        val imageDir = File(FeedbackService.appContext?.filesDir?.absolutePath + File.separator + dirName)
        if (!imageDir.exists())
            imageDir.mkdirs()
        return File(imageDir, fileName)
    }

    internal suspend fun updateScreenShot(imagePath: String, imageUtil: ImageUtil) {
        println("THREADCHECK :: worker :: updateScreenShot: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        // The Base64 text comes from ImageUtil, and the content type is fixed to image/jpg
        // whatever the source format is.
        val base64String = imageUtil.getCompressedImageAsync(imagePath)
        val screenShotAttachment = FeedbackModel.Attachment()
        screenShotAttachment.base64string = base64String
        screenShotAttachment.contenttype = "image/jpg"
        feedbackModel.base64files.add(screenShotAttachment)
    }

    internal suspend fun updateLogFile(path: String) {
        println("THREADCHECK :: worker :: updateLogFile: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        val attachment = FeedbackModel.Attachment()
        attachment.base64string = readLogFileAsync(path)
        val mimeType = MimeType().getMimeTypeFromPath(path)
        // Paths whose MIME type cannot be resolved fall back to the generic binary type instead of
        // leaving the field null.
        attachment.contenttype = mimeType ?: "application/octet-stream"
        feedbackModel.base64files.add(attachment)
    }

    private suspend fun saveImageAsync(image: Bitmap, fileName: String): String {
        println("THREADCHECK :: worker :: saveImageAsync Bitmap: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        val imageFile = getNewFileToSaveData(fileName, screenShotDir)
        val fout = FileOutputStream(imageFile.path)
        // A quality of 0 is the lowest JPEG quality, giving the smallest file.
        image.compress(Bitmap.CompressFormat.JPEG, 0, fout)
        fout.flush()
        fout.close()
        return imageFile.absolutePath
    }

    @Throws(IOException::class)
    internal suspend fun saveToFileAsync(inputStream: InputStream, fileName: String): String {
        println("THREADCHECK :: worker :: saveToFileAsync InputStream: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        // Writes into the same directory as screenshots. FileOutputStream truncates any existing
        // file with that name, so it gets overwritten.
        val imageFile = getNewFileToSaveData(fileName, screenShotDir)
        FileOutputStream(imageFile.path).use { fout ->
            inputStream.copyTo(fout)
        }
        return imageFile.absolutePath
    }

    private suspend fun readLogFileAsync(path: String): String {
        println("THREADCHECK :: worker :: readLogFileAsync: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}")
        val logFile = File(path)
        // The whole file is read into memory. Base64.DEFAULT also inserts line breaks into the
        // encoded output.
        val byteArray = logFile.readBytes()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    internal fun addPlatformLogIdInfo(platform: String, logId: String?){
        // For example, platform "13" gives "Android 13".
        feedbackModel.platformVersion = "$platformType $platform"
        feedbackModel.logId = logId ?: ""
    }

    internal fun addAppInfo(appName: String, appVersion: String) {
        // For example, appName "Mail" gives "Android_Mail".
        feedbackModel.appName = "${platformType}_$appName"
        feedbackModel.appVersion = appVersion
    }

    fun addUserInfo( userEmail: String?, subject: String?) {
        // Null inputs are stored as empty strings, so the model fields are never null here.
        feedbackModel.senderEmail = userEmail ?: ""
        feedbackModel.subject = subject ?: ""
    }

    @Throws(MaxFileSizeLimitException::class, MimeTypeNotSupportedException::class, FileNotFoundException::class)
    fun addLogFile(logId: String?, path: String) {
        val logFile = File(path)
        if (!logFile.exists())
            throw java.io.FileNotFoundException()
        val mimeType = MimeType().getMimeTypeFromPath(path)
        // An unrecognised extension yields a null mimeType, which is not in the list, so it is
        // rejected with the message "null Not Supported".
        if (!supportedMimeType.contains(mimeType))
            throw MimeTypeNotSupportedException("$mimeType Not Supported")
        // Example: 2 MiB already accepted plus a 1.5 MiB file gives 3.5 MiB, which exceeds 3 MiB.
        // The total goes back to 2 MiB, the exception is thrown, and the file is not added.
        totalLogFileSize += logFile.length()
        if (totalLogFileSize > maxSupportedTotalLogFileSize) {
            // roll back the size of the rejected file
            totalLogFileSize -= logFile.length()
            throw MaxFileSizeLimitException("Max size limit ${maxSupportedTotalLogFileSize} Bytes")
        }

        val logFiles = FeedbackModel.LogFiles()
        logFiles.logPath = path
        logFiles.logId = logId ?: ""
        feedbackModel.logs.add(logFiles)
    }

    @Throws(MaxImageLimitException::class)
    fun addScreenshot(image: Bitmap) {
        // The fourth call throws, and the list is left unchanged.
        if (images.size >= maxAllowedScreenShots) {
            throw MaxImageLimitException("Maximum allowed number of screenshot(s) is 3")
        }
        images.add(image)
    }

    fun getLogSupportedMimeType(): List<String> {
        return supportedMimeType
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun returnImages(): ArrayList<Bitmap> {
        return images
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun setBitmapImage(images: ArrayList<Bitmap>) {
        // Replaces the whole list, skipping the three-screenshot limit.
        this.images = images
    }

    internal suspend fun saveAllAddedScreenshotsAsync() {
        // The list is not cleared afterwards, so a second call saves every bitmap again under new
        // ids.
        for (image in images) {
            // The same random UUID serves as the file name (with no extension) and as the
            // screenshot id, which ties each record to its file.
            val id = UUID.randomUUID().toString()
            val screenshotPath = saveImageAsync(image, id)
            val screenShots = FeedbackModel.Screenshots()
            screenShots.screenShotId = id
            screenShots.screenshotPath = screenshotPath
            feedbackModel.images.add(screenShots)
        }
    }
}
