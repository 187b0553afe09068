package com.vmware.appsupportkitui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.vmware.appsupportkit.AppSupportKitResult
import com.vmware.appsupportkit.AppSupportKitResultType
import com.vmware.appsupportkit.Feedback
import com.vmware.appsupportkit.FeedbackModel
import com.vmware.appsupportkit.FeedbackService
import com.vmware.appsupportkit.ImageUtil
import com.vmware.appsupportkit.R

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity class with UI component to get user feedback through message, email,
 * images and log information
 *
 */
class FeedbackScreenActivity : AppCompatActivity() {
    /**
     * request code for image picker activity
     */
    private val PICK_IMAGE_REQUEST = 123
    /**
     * request code for show image activity
     */
    private val SHOW_IMAGE_REQUEST = 789

    /**
     * Max width for a screen shot
     */
    internal val img_width = 90
    /**
     * Max height for a screen shot
     */
    internal val img_height = 160
    internal val feedback = Feedback()
    /**
     * MutableMap to keep list of user added images
     */
    internal var imageAttachment = mutableMapOf<String,Bitmap>()

    /**
     * TextWatcher for Compose message box.
     */
    private lateinit var onMessageEditTextChange: TextWatcher
    /**
     * MenuItem handler for Send_Label
     */
    private var sendLabelMenuItem: MenuItem? = null



    /**
     * If the package lookup fails, "unknown" is used for both name and version, so submission
     * always gets a value.
     */
    private fun getAppInfo(): Pair<String, String> {
        return try {
            val app: ApplicationInfo? = packageManager.getApplicationInfo(applicationInfo.packageName, 0)
            val pkg: PackageInfo? = packageManager.getPackageInfo(applicationInfo.packageName, 0)
            // "unknown" is also used when the lookup returns null info.
            val applicationName: String = if (app != null) packageManager.getApplicationLabel(app).toString() else "unknown"
            val applicationVersion = pkg?.versionName ?: "unknown"
            Pair(applicationName, applicationVersion)
        } catch (e: PackageManager.NameNotFoundException) {
            Pair("unknown", "unknown")
        }
    }

    /**
     * Returns view if passed string matches any of the ImageView tag
     */
    private fun getImageViewFrmTag(tag: String): ImageView? {
        // Tags other than "1", "2" and "3" give null, and the caller then does nothing.
        val res: ImageView ?= when (tag) {
            "1" -> {
                requireViewById<ImageView>(R.id.imageViewOne)
            }
            "2" -> {
                requireViewById<ImageView>(R.id.imageViewTwo)
            }
            "3" -> {
                requireViewById<ImageView>(R.id.imageViewThree)
            }
            else -> null
        }
        return res
    }

    /**
     * Method to show and pick image for preview. This method invoked when user
     * click on image view
     *
     * @param view ImageView which was clicked by user to add/preview image
     */
    internal fun pickPreviewScreenshot(view: View) {
        // A slot with no tag is empty and goes straight to the picker.
        val tagStr: String   ?= (view as ImageView).tag?.toString()
        if (tagStr != null ) {
            // if image path is added as a tag and valid earlier, preview
            // the image
            if (imageAttachment.containsKey(tagStr)) {
                val showImgIntent: Intent = Intent()
                FeedbackService.appContext?.let {
                    showImgIntent.setClass(
                        it,
                        Screenshot::class.java
                    )
                };
                showImgIntent.putExtra("imgpath", tagStr)
                startActivityForResult(showImgIntent, SHOW_IMAGE_REQUEST)
                // Returning here keeps a tap on an already filled slot from also opening the
                // gallery picker.
                return // do not copy following image choosing code
            }
        }
        // if user has clicked on the image view (which is not added yet) present
        // user to choose a image
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The picker is limited to image types.
        intent.type = "image/*"
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    /**
     * Method to remove an image preview. This method is invoked when user clicks
     * on the remove button of specific image preview
     *
     * @param view removeButton from which this method is invoked
     */
    internal fun removeScreenshot(view: View) {
        // Remove buttons are tagged "1", "2" or "3". That tag picks the matching image view, and
        // the path stored on that view's tag is what gets removed.
        val tagStr = (view as ImageView).tag
        if (tagStr != null ) {
            val imgvw = getImageViewFrmTag(tagStr.toString())
            val tagImgPathStr = imgvw?.tag
            if (tagImgPathStr != null ) {
                // remove image path from list and update UI accordingly
                removeScreenshotUpdateUI(tagImgPathStr.toString())
            }
        }
    }

    /**
     * The entry is removed by path, and the slots are redrawn so the remaining images shift up in
     * order.
     */
    private fun removeScreenshotUpdateUI(imgPath:String) {
        imageAttachment.remove(imgPath)
        setImageViewControlData()
    }

    /**
     * Updates the status of ImageView controls
     *
     */
    internal fun setImageViewControlData() {
        // set initial state of ImageViews
        val textId = getString(R.string.content_desc_add_screenshot)
        // Reset all three slots and remove buttons to the empty state first. A removed entry must
        // not keep its bitmap, tag or button from the last pass. Only the first view stays
        // visible, as the add target.
        requireViewById<ImageView>(R.id.imageViewOne).visibility = View.VISIBLE
        requireViewById<ImageView>(R.id.imageViewOne).tag = null
        requireViewById<ImageView>(R.id.imageViewOne).setImageBitmap(null)
        requireViewById<ImageView>(R.id.imageViewOne).contentDescription = textId

        requireViewById<ImageView>(R.id.imageViewTwo).visibility = View.GONE
        requireViewById<ImageView>(R.id.imageViewTwo).tag = null
        requireViewById<ImageView>(R.id.imageViewTwo).setImageBitmap(null)
        requireViewById<ImageView>(R.id.imageViewTwo).contentDescription = textId

        requireViewById<ImageView>(R.id.imageViewThree).visibility = View.GONE
        requireViewById<ImageView>(R.id.imageViewThree).tag = null
        requireViewById<ImageView>(R.id.imageViewThree).setImageBitmap(null)
        requireViewById<ImageView>(R.id.imageViewThree).contentDescription = textId

        requireViewById<ImageView>(R.id.imageViewOneRemove).visibility = View.GONE
        requireViewById<ImageView>(R.id.imageViewTwoRemove).visibility = View.GONE
        requireViewById<ImageView>(R.id.imageViewThreeRemove).visibility = View.GONE

        // loop through all the images added by user and update UI
        var index = 1
        // Slots are filled in the map's iteration order, which for mutableMapOf is insertion
        // order. Entry one goes to the first view, entry two to the second, and so on. Each entry
        // also reveals the next empty view so another image can be added.
        imageAttachment.forEach { (key, value) ->
            var imgView: ImageView? = null
            var btnImgView: ImageView?
            if (index == 1) {
                imgView = requireViewById<ImageView>(R.id.imageViewOne)
                requireViewById<ImageView>(R.id.imageViewOneRemove).visibility = View.VISIBLE
                btnImgView = requireViewById<ImageView>(R.id.imageViewTwo)
            } else if (index == 2) {
                imgView = requireViewById<ImageView>(R.id.imageViewTwo)
                requireViewById<ImageView>(R.id.imageViewTwoRemove).visibility = View.VISIBLE
                btnImgView = requireViewById<ImageView>(R.id.imageViewThree)
            } else {
                imgView = requireViewById<ImageView>(R.id.imageViewThree)
                // The third slot has no following add view, so its own remove button is the one
                // made visible.
                btnImgView = requireViewById<ImageView>(R.id.imageViewThreeRemove)
            }
            btnImgView.visibility = View.VISIBLE
            imgView.setImageBitmap(value)
            imgView.visibility = View.VISIBLE
            // The tag holds the map key, which is the stored file path. pickPreviewScreenshot
            // looks it up to decide preview versus pick, and removeScreenshot reads it back to
            // know which entry to drop.
            imgView.tag = key
            val viewTextId = getString(R.string.content_desc_view_screenshot)
            imgView.contentDescription = viewTextId
            index++
        }
        // Slot changes can change whether send should be enabled, so its state is refreshed here.
        setSendLabelState()
    }

    /**
     * Updates the status of "Send" label in MenuItem
     *
     */
    internal fun setSendLabelState() {
        sendLabelMenuItem?.let {
            // Send is enabled whenever at least one image is attached. With no images, it needs a
            // message that is not blank.
            val chkImgCount = imageAttachment.isNotEmpty()
            if (chkImgCount) {
                it.isEnabled = true
            } else {
                val msgContent = requireViewById<EditText>(R.id.editTextFeedbackMessage)
                // A message made only of whitespace counts as empty.
                it.isEnabled = !msgContent.text.isNullOrBlank()
            }
        }
    }

    /**
     * Method to submit the feedback information to FeedbackService
     *
     * @param message string containing feedback message
     * @param sendLogs  boolean value to indicate if log information need to
     * include with the feedback message
     * @param sender string containing user email address
     */
    private fun submitFeedback(message:String, sendLogs:Boolean, sender:String) {
        println("THREADCHECK :: main :: submitFeedback before launch : " + Thread.currentThread().name + " :: " + Thread.currentThread().id + "}")
        feedback.feedbackModel.senderEmail = sender

        // Null when the model has no logs. The safe call below then passes null instead of failing
        // on an empty list.
        val logIds: MutableList<String>? = if (!feedback.feedbackModel.logs.isNullOrEmpty()) {
            feedback.feedbackModel.logs.map { log -> log.logId }.toMutableList()
        } else  null

        val (applicationName, applicationVersion) = getAppInfo()
        feedback.addAppInfo(applicationName, applicationVersion)
        // Only the first log id is reported.
        feedback.addPlatformLogIdInfo(Build.VERSION.RELEASE, logIds?.get(0))

        feedback.feedbackModel.userMessage = message
        // Async call to update scaled down screen-shot and log file path to
        // the feedback model
        CoroutineScope(Dispatchers.IO).launch {
            println("THREADCHECK :: worker :: submitFeedback before IN launch : " + Thread.currentThread().name + " :: " + Thread.currentThread().id + "}")
            // update the feedback with scaled down screen-shot
            imageAttachment?.forEach { (key, value) ->
                feedback.updateScreenShot(key, ImageUtil())
            }
            // Log files are added only when the switch is on. Either way the model is submitted
            // once, after the screenshots are updated.
            if (sendLogs) {
                // update feedback with log file only if user has opted for
                // including log information
                 feedback.feedbackModel.logs?.forEach {files->
                     feedback.updateLogFile(files.logPath)
                 }
                 FeedbackService.submitFeedback(feedback.feedbackModel)
             } else {
                // once all the image processing and copy is done, inform
                // feedback-service to submit the feedback
                FeedbackService.submitFeedback(feedback.feedbackModel)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("requestCode: $requestCode resultCode: $resultCode data in null : ${data == null}")
        // Results other than RESULT_OK, such as a cancelled pick, are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // Async block to copy user chosen image to local storage and
            // scale down the image for UI preview
            val selectedImageUri: Uri ?= data?.data
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        // Two separate streams are opened on the same uri because each can be read
                        // only once. One is copied to local storage and the other is decoded into
                        // the preview bitmap.
                        val copyStream: InputStream = contentResolver.openInputStream(selectedImageUri!!) as InputStream
                        val bitmapStream1 = contentResolver.openInputStream(selectedImageUri!!) as InputStream
                        val bitmapStream = BufferedInputStream(bitmapStream1)
                        try {
                            val outputPath = feedback.saveToFileAsync(copyStream, UUID.randomUUID().toString())
                            val image: Bitmap? = ImageUtil().getScaledImageAsync(
                                bitmapStream,
                                img_width,
                                img_height
                            )
                            // Once scaled down image is available the file path of the
                            // copied screen shot and scaled down image bitmap can be updated
                            image?.let { withContext(Dispatchers.Main) { imageAttachment.put(outputPath, it) } }
                        } catch (e: Exception) {
                            println("Unable to add picked image: ${e.message}")
                        } finally {
                            bitmapStream.close()
                            bitmapStream1.close()
                            copyStream.close()
                        }
                    }
                    // This runs after withContext has finished, so the map already holds the new
                    // entry when the slots are redrawn.
                    setImageViewControlData()
                }
        } else if (requestCode == SHOW_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // Show image activity callback to remove screen-shot view from UI
            if (!(data == null || data?.getExtras() == null)) {
                val bundle = data?.getExtras()
                if (bundle!!.containsKey("imgpath")) {
                    // The extra is written as a String path by this activity's own preview
                    // request, so the cast matches what was put in.
                    val path = data?.getExtras()?.get("imgpath") as String
                    removeScreenshotUpdateUI(path)
                }
            }
        }
    }

    /**
     * Method to capture the user cancellation on back pressed for the current
     * activity
     */
    override fun onBackPressed() {
        // Cancellation is reported before the activity closes. The Up button also goes through
        // here, so it counts as a cancel too.
        FeedbackService.triggerFeedbackComplete(AppSupportKitResult(AppSupportKitResultType.USER_CANCELLED))
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        println("THREADCHECK :: main :: onCreate : " + Thread.currentThread().name + " :: " + Thread.currentThread().id + "}")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bundle = intent.extras
        // The model is replaced only when a "feedbackdata" extra is present. Otherwise the default
        // Feedback model stays.
        if (!(bundle == null || !bundle.containsKey("feedbackdata"))) {
            // The cast assumes the extra was stored as a FeedbackModel.
            feedback.feedbackModel = (bundle.get("feedbackdata")) as FeedbackModel
        }
        requireViewById<TextInputEditText>(R.id.editTextEmail).setText(feedback.feedbackModel.senderEmail)
        // This places the cursor after any prefilled email.
        requireViewById<TextInputEditText>(R.id.editTextEmail).text
            ?.let { requireViewById<TextInputEditText>(R.id.editTextEmail).setSelection(it.length) }
        val description = applicationInfo.loadLabel(packageManager).toString()
        requireViewById<TextView>(R.id.privacy_text).text = resources.getString(R.string.vmware_feedback_experience, description)

        onMessageEditTextChange = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setSendLabelState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }

        // The watcher is kept in a field so the same instance can be removed in onStop.
        requireViewById<EditText>(R.id.editTextFeedbackMessage).addTextChangedListener(onMessageEditTextChange)

        // Show/Hide to view Actual log based on switch state
        requireViewById<Switch>(R.id.switchLogOption).setOnCheckedChangeListener { _, isChecked ->
            requireViewById<Button>(R.id.txtSeeLogAction).visibility =
                if (isChecked) View.VISIBLE else View.GONE
            requireViewById<View>(R.id.seeLogViewSeparator).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        // view actual log file associated with the current feedback session
        requireViewById<Button>(R.id.txtSeeLogAction).setOnClickListener {
            val showLogIntent: Intent = Intent()
            // NEW_TASK is needed because the activity is started from the application context, not
            // from this activity.
            showLogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            showLogIntent.setClass(FeedbackService.appContext!!, ShowLogActivity::class.java)
            // always selecting first value from the log array
            showLogIntent.putExtra("logpath",feedback.feedbackModel.logs[0].logPath)
            FeedbackService.appContext?.startActivity(showLogIntent)
        }
        // add/preview image action
        requireViewById<ImageView>(R.id.imageViewOne).setOnClickListener { v -> pickPreviewScreenshot(
            v
        )}
        // remove image action
        requireViewById<ImageView>(R.id.imageViewOneRemove).setOnClickListener { v-> removeScreenshot(
            v
        )}
        // add/preview image action
        requireViewById<ImageView>(R.id.imageViewTwo).setOnClickListener { v -> pickPreviewScreenshot(
            v
        )}
        // remove image action
        requireViewById<ImageView>(R.id.imageViewTwoRemove).setOnClickListener { v-> removeScreenshot(
            v
        )}
        // add/preview image action
        requireViewById<ImageView>(R.id.imageViewThree).setOnClickListener { v -> pickPreviewScreenshot(
            v
        )}
        // remove image action
        requireViewById<ImageView>(R.id.imageViewThreeRemove).setOnClickListener { v-> removeScreenshot(
            v
        )}

        //Privacy Button: Open Web Browser for Privacy statement
        requireViewById<Button>(R.id.about_privacy).setOnClickListener {
            val webpage: Uri = Uri.parse("http://vendor.example/help/privacy.html")
            val openWebPageIntent = Intent(Intent.ACTION_VIEW, webpage)
            // Verify the intent
            if (openWebPageIntent.resolveActivity(packageManager) != null)
                startActivity(openWebPageIntent)
        }

        // With no logs to attach, the switch is forced off and can't be toggled. The see-log
        // button that reads logs[0] therefore stays hidden.
        if (feedback.feedbackModel.logs.isNullOrEmpty()) {
            requireViewById<Switch>(R.id.switchLogOption).isChecked = false
            requireViewById<Switch>(R.id.switchLogOption).isClickable = false
        }

        // Screenshots already in the model are scaled off the UI path and keyed by their path, the
        // same way picked images are. The slots are then drawn once the loop is done.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                if (!feedback.feedbackModel.images.isNullOrEmpty()) {
                    for (screenshots in feedback.feedbackModel.images) {
                        var bitmap = ImageUtil().getScaledImageAsync(
                            screenshots.screenshotPath,
                            img_width,
                            img_height
                        )
                        withContext(Dispatchers.Main) { imageAttachment[screenshots.screenshotPath] = bitmap }
                    }
                }
            }
            setImageViewControlData()
        }
    }

    /**
     * Create the menu for the current activity
     *
     * @param menu menu to create the menu items
     * @return true on successfully loading menu item
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_feedback_screen, menu)
        val sendItem = menu.findItem(R.id.send_label) as MenuItem
        // Initial state only counts images passed in with the model. The message text and images
        // added later update it through setSendLabelState.
        sendItem.isEnabled = feedback.feedbackModel.images.isNotEmpty()
        sendLabelMenuItem = sendItem
        return true
    }

    /**
     * Method to handle the menu item action
     *
     * @param item selected menu item on activity
     * @return true if processed item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item?.itemId) {
            // Up is treated the same as back, including the cancellation report.
            android.R.id.home -> onBackPressed()
            R.id.send_label -> {
                // Click event handler of send_label MenuItem click event handler
                println("THREADCHECK :: main :: onOptionsItemSelected : " + Thread.currentThread().name + " :: " + Thread.currentThread().id + "}")
                val userMessage = requireViewById<EditText>(R.id.editTextFeedbackMessage).text.toString()
                val sendLog = requireViewById<Switch>(R.id.switchLogOption).isChecked
                val userEmail = requireViewById<TextInputEditText>(R.id.editTextEmail).text.toString()
                submitFeedback(userMessage, sendLog, userEmail)
                // The activity closes straight after the send is launched. It does not wait for
                // the submission to complete.
                finish()
            }
        }
        // The super result is returned even for handled items.
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // The watcher added in onCreate is removed here, so it stops updating the send item after
        // the activity stops.
        requireViewById<EditText>(R.id.editTextFeedbackMessage).removeTextChangedListener(onMessageEditTextChange)
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // The watcher removed in onStop is added back when the activity comes back.
        requireViewById<EditText>(R.id.editTextFeedbackMessage).addTextChangedListener(onMessageEditTextChange)
    }
}
