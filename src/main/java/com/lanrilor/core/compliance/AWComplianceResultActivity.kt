package com.lanrilor.core.compliance

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists every stored compliance result (ComplianceResultAdapter), opened from the violation
 * screen's menu.
 */
internal class AWComplianceResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@AWComplianceResultActivity)
            adapter = ComplianceResultAdapter()
        })
    }
}
