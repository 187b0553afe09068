package com.vmware.appsupportkit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InputStream

open class ImageUtil {
    //calculate the sample size for the requested dimensions
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // An image already within the requested size keeps a sample size of 1 and is never
        // upscaled.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight.div(inSampleSize) >= reqHeight) && (halfWidth.div(inSampleSize) >= reqWidth))
            {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    //compress the image as JPEG and return it Base64 encoded
    internal open suspend fun getCompressedImageAsync(imagePath: String): String {
        println("THREADCHECK :: getCompressedImageAsync: ${Thread.currentThread().name} :: ${Thread.currentThread().id}}");
        val bmp = BitmapFactory.decodeFile(imagePath)
        val stream = ByteArrayOutputStream()
        // Quality 0 asks the encoder for the smallest JPEG output. decodeFile returns null for an
        // unreadable path, so this line then throws.
        bmp.compress(Bitmap.CompressFormat.JPEG, 0, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)

    }

    //reduce the image to a scale and return bitmap
    internal suspend fun getScaledImageAsync(inputStream: InputStream, reqWidth: Int, reqHeight: Int):Bitmap? {
        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        // This first pass reads only the dimensions into bmOptions and allocates no pixels.
        bmOptions.inJustDecodeBounds = true

        // The stream must support mark and reset. The read limit is the byte count available now,
        // so the stream can rewind after the bounds pass.
        inputStream.mark(inputStream.available())
        BitmapFactory.decodeStream(inputStream, null,bmOptions)

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, reqWidth, reqHeight)
        bmOptions.inJustDecodeBounds = false
        // This rewinds to the mark so the second decode reads the image from its first byte.
        inputStream.reset()
        val bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions)
        return bitmap
    }

    /**
     * This version reads the file twice, first for its bounds and then for its pixels.
     */
    internal suspend fun getScaledImageAsync(imagePath: String, reqWidth: Int, reqHeight: Int):Bitmap {
        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true

        BitmapFactory.decodeFile(imagePath, bmOptions)

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, reqWidth, reqHeight)
        bmOptions.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(imagePath, bmOptions)
        return bitmap
    }

}
