/*
 * Shows the signed-documents list in SignedDocsFragment and lets the user add a PDF. The add menu
 * item opens the system document picker, and onActivityResult sends a picked PDF to
 * PdfViewActivity. A short snackbar shown on creation carries the stored-documents expiry notice.
 */
package com.bradaria.pivd.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.SignedDocsFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;

/**
 * Activity for showing list of signed documents.
 *
 */
public class SignedDocumentsActivity extends SingleFragmentActivity
{

    private static final String TAG = "SignedDocumentActivity";
    /**
     * Request code shared by the picker launch in onOptionsItemSelected and the check in
     * onActivityResult; the two must stay equal.
     */
    private static final int REQUEST_OPEN_DOCUMENT = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                // The type comes from the content resolver, not from the picker request, so a
                // returned document that the resolver does not report as a PDF is ignored with no
                // message.
                if (uri != null && "application/pdf".equalsIgnoreCase(getContentResolver().getType(uri)))
                {
                    Intent intent = new Intent(this, PdfViewActivity.class);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Up and home icons are hidden here, whereas setupActionBar in the base class would
            // show them by default.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // R.id.container exists at this point because the base onCreate has already set the
        // content view.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.container), R.string.pdf_signing_stored_docs_expiry,
            Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Replaces the base settings menu with the add-documents menu.
        menu.clear();
        getMenuInflater().inflate(R.menu.add_documents, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add_doc)
        {
            final Intent intentDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intentDocument.addCategory(Intent.CATEGORY_OPENABLE);
            intentDocument.setType("application/pdf");
            startActivityForResult(intentDocument, REQUEST_OPEN_DOCUMENT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Fragment createFragment()
    {
        return SignedDocsFragment.newInstance();
    }
}
