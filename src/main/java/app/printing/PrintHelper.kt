/*
 * Gates every print path behind a policy read from the SDK settings, which is re-read on each call
 * because nothing is cached. Each public method calls isPrintingAllowed first. When it refuses,
 * print, printBitmap and printImage show a short restriction toast, while getPrintJobs returns
 * null. When it allows, work goes to the platform PrintManager or to a new androidx PrintHelper
 * set up with the caller's scale, orientation and color modes.
 */
package app.printing

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.widget.Toast
import com.lanrilor.core.R as AwResources
import com.lanrilor.sdk.context.SDKContext
import java.io.FileNotFoundException
import kotlin.jvm.JvmStatic

object PrintHelper {
    // Printing needs an initialized SDK with both data loss prevention and printing enabled
    fun isPrintingAllowed(): Boolean {
        // SDKContext is fetched from Koin on every call, so a policy change takes effect at the
        // next print request.
        val sdkContext = org.koin.java.KoinJavaComponent.get(SDKContext::class.java) as SDKContext
        if (sdkContext.state == SDKContext.State.IDLE) {
            return false
        }
        // A missing DataLossPreventionV2 bundle counts as a denial.
        val dlpSettings = sdkContext.sdkSettings.getFirstBundle("DataLossPreventionV2")
        dlpSettings ?: return false
        // Values are strings, and toBoolean is true only for "true" in any case, so "TRUE" allows
        // while "1" or "yes" deny.
        val isDataLossPreventionEnabled = dlpSettings.getString("EnableDataLossPrevention", "false")!!
        if (!isDataLossPreventionEnabled.toBoolean()) {
            return false
        }
        val isPrintAllowed = dlpSettings.getString("EnablePrinting", "false")!!
        return isPrintAllowed.toBoolean()
    }

    @JvmStatic
    fun getPrintJobs(activity: Activity): List<PrintJob>? {
        // Null rather than an empty list marks a denial, so callers must handle null.
        var printJobList: List<PrintJob>? = null
        if (isPrintingAllowed()) {
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printJobList = printManager.printJobs
        }
        return printJobList
    }

    @JvmStatic
    fun print(activity: Activity, printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        // The job stays null when printing is denied, after the toast.
        var printJob: PrintJob? = null
        if (isPrintingAllowed()) {
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printJob = printManager.print(printJobName, documentAdapter, attributes)
        } else {
            Toast.makeText(activity, AwResources.string.print_restricted, Toast.LENGTH_SHORT).show()
        }
        return printJob
    }

    /**
     * The defaults are landscape orientation, color mode and scale-to-fit. A fresh helper per call
     * keeps one call's modes from carrying into the next.
     */
    @JvmStatic
    fun printBitmap(activity: Activity, jobName: String, bitmap: Bitmap, callback: androidx.print.PrintHelper.OnPrintFinishCallback? = null, bitmapOrientation: Int = androidx.print.PrintHelper.ORIENTATION_LANDSCAPE, bitmapColorMode: Int = androidx.print.PrintHelper.COLOR_MODE_COLOR, bitmapScaleMode: Int = androidx.print.PrintHelper.SCALE_MODE_FIT) {
        if (isPrintingAllowed()) {
            val printHelper = androidx.print.PrintHelper(activity)
            printHelper.scaleMode = bitmapScaleMode
            printHelper.orientation = bitmapOrientation
            printHelper.colorMode = bitmapColorMode
            printHelper.printBitmap(jobName, bitmap, callback)
        } else {
            Toast.makeText(activity, AwResources.string.print_restricted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The FileNotFoundException comes from the androidx Uri overload of printBitmap when the image
     * cannot be opened. Denied calls never reach it.
     */
    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun printImage(activity: Activity, jobName: String, imageFile: Uri, callback: androidx.print.PrintHelper.OnPrintFinishCallback? = null, bitmapOrientation: Int = androidx.print.PrintHelper.ORIENTATION_LANDSCAPE, bitmapColorMode: Int = androidx.print.PrintHelper.COLOR_MODE_COLOR, bitmapScaleMode: Int = androidx.print.PrintHelper.SCALE_MODE_FIT) {
        if (isPrintingAllowed()) {
            val printHelper = androidx.print.PrintHelper(activity)
            printHelper.scaleMode = bitmapScaleMode
            printHelper.orientation = bitmapOrientation
            printHelper.colorMode = bitmapColorMode
            printHelper.printBitmap(jobName, imageFile, callback)
        } else {
            Toast.makeText(activity, AwResources.string.print_restricted, Toast.LENGTH_SHORT).show()
        }
    }
}
