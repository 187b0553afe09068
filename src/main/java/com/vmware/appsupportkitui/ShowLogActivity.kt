/*
 * Displays the text of a file whose path arrives in the launching intent under the "logpath"
 * extra. onCreate sets the layout and, when that extra is present, passes the path to showLogFile.
 * showLogFile shows a progress bar and reads the file through readFileAsync on a background
 * dispatcher. Back on the main thread it hides the bar and puts the text, or the exception's text,
 * into a TextView.
 */
package com.vmware.appsupportkitui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.vmware.appsupportkit.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowLogActivity : AppCompatActivity() {
    private fun showLogFile(filePath: String){
        println(
            "THREADCHECK :: main :: showLogFile in log view activity : ${
                Thread.currentThread().name
            } :: ${Thread.currentThread().id}}"
        )
        requireViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
        // Launching on Main keeps the view updates after withContext on the UI thread, while only
        // the read runs on Default.
        CoroutineScope(Dispatchers.Main).launch {
        val stringData = try {
            withContext(Dispatchers.Default) {
                readFileAsync(filePath)
            }
        } catch (e: Exception) {
            e.toString()
        }
        // The progress bar is hidden once reading ends; a read error is shown in place of the log.
        requireViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.INVISIBLE
        requireViewById<TextView>(R.id.txtViewLog).setText(stringData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_log)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val value = intent.extras
        if (value!=null){
            if(value.containsKey("logpath")){
                // A value under this key that is not a String makes this cast throw.
                val logFilePath=value.get("logpath") as String
                showLogFile(logFilePath)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                // The action bar's up button behaves like the system back action.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun readFileAsync(filePath: String) : String {
        println(
            "THREADCHECK :: worker :: readFileAsync in log view activity : ${
                Thread.currentThread().name
            } :: ${Thread.currentThread().id}}"
        )
        val file = File(filePath)
        // readText loads the whole file at once as UTF-8. A missing or unreadable file throws
        // here, and showLogFile catches and displays it.
        return file.readText()
    }
}
