/*
 * Shows one image file full-size and tells the launching activity whether the user chose to delete
 * it. onCreate reads the path from the imgpath extra. It then waits for the preview view's first
 * pre-draw, when the view's measured size is known, before calling showImage. showImage decodes a
 * bitmap scaled to that size on a background dispatcher and sets it on the main thread. The up and
 * delete actions both finish with RESULT_OK, and only delete puts the path in the result.
 */
package com.vmware.appsupportkitui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.vmware.appsupportkit.ImageUtil
import com.vmware.appsupportkit.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Screenshot : AppCompatActivity() {
    /*shows a full preview of a screenshot;
    on this activity user will also get option to delete screenshot*/

    private var imagePath : String = ""

    /**
     * Both sizes come from the view's measured dimensions, so this must run after layout; called
     * earlier it would receive zeros.
     */
    private fun showImage(imagePath: String, reqWidth: Int, reqHeight: Int){
        println(
            "THREADCHECK :: main :: showImage in preview activity : ${
                Thread.currentThread().name
            } :: ${Thread.currentThread().id}}"
        )
        CoroutineScope(Dispatchers.Main).launch {
            val bitmapImg = withContext(Dispatchers.Default) {
                println(
                    "THREADCHECK :: worker :: getScaledImageAsync in preview activity : ${
                        Thread.currentThread().name
                    } :: ${Thread.currentThread().id}}"
                )
                val imgUtility=ImageUtil()
                imgUtility.getScaledImageAsync(imagePath, reqWidth, reqHeight)
            }
            // This runs back on the main dispatcher after the decode returns, because views may
            // only be touched on the UI thread.
            requireViewById<ImageView>(R.id.screenshotPreview).setImageBitmap(bitmapImg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screenshot)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val value = intent.extras
        if (value!=null){
            if(value.containsKey("imgpath")){
                // The extra must be a non-null String, or the cast throws; without the key,
                // imagePath stays empty and no image is loaded.
                imagePath=value.get("imgpath") as String
                requireViewById<ImageView>(R.id.screenshotPreview).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener{
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself first so it fires once rather than on every
                        // redraw, and returning true lets this frame draw.
                        requireViewById<ImageView>(R.id.screenshotPreview).viewTreeObserver.removeOnPreDrawListener(this)
                        showImage(
                            imagePath,
                            requireViewById<ImageView>(R.id.screenshotPreview).measuredWidth,
                            requireViewById<ImageView>(R.id.screenshotPreview).measuredHeight
                        )
                        return true
                    }
                })
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present
        menuInflater.inflate(R.menu.menu_screenshot, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                val resultIntent = Intent()
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            R.id.delete_label -> {
                val resultIntent = Intent()
                // The returned path is the only thing that sets this result apart from the
                // up-button result, so the caller can tell a delete request from a plain return.
                resultIntent.putExtra("imgpath", imagePath)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
