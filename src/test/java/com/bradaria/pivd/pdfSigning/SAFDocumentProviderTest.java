/*
 * Tests SAFDocumentProvider through the ContentResolver, the way the system document picker
 * reaches it. Before each test the signed-docs folder is emptied and refilled with signed-1 to
 * signed-7, each one minute newer than the last. The provider is then created under its authority
 * with a ProviderInfo shaped like a documents provider declaration. The tests query children, a
 * single document and recents, and open descriptors. Document ids are the root name, a colon, then
 * the file name.
 */
package com.bradaria.pivd.pdfSigning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.BuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Other apps pick signed PDFs through the system document picker: the provider lists the
 * signed-documents folder, gives the five latest as recents, and opens nothing outside the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFDocumentProviderTest {

    /**
     * Taking the authority from BuildConfig keeps the URIs built below equal to the one the
     * provider is created under in setup.
     */
    private static final String AUTHORITY = BuildConfig.SAF_DOCUMENT_PROVIDER_AUTHORITY;
    private File docs;
    private ContentResolver resolver;

    @Before
    public void signedDocuments() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        docs = AppUtil.getInstance(RuntimeEnvironment.getApplication()).getSignedDocsDir();
        // Asserting each delete makes setup fail at once if a leftover file cannot be removed,
        // instead of skewing the counts.
        for (File file : docs.listFiles()) {
            assertTrue(file.delete());
        }
        // A fixed base keeps the order the same on every run. File i is stamped at base plus i
        // minutes, so signed-1 is at base + 60000 ms and signed-7 at base + 420000 ms, the newest.
        long base = 1_700_000_000_000L;
        for (int i = 1; i <= 7; i++) {
            File file = new File(docs, "signed-" + i + ".pdf");
            // Each body is "%PDF-" plus one digit, six bytes in all, which is the size the listing
            // test expects.
            Files.write(file.toPath(), ("%PDF-" + i).getBytes());
            assertTrue(file.setLastModified(base + i * 60_000L));
        }
        // The exported flag, URI grants and MANAGE_DOCUMENTS permissions match a documents
        // provider declaration. create(info) attaches the provider under AUTHORITY so the resolver
        // routes these URIs to it.
        ProviderInfo info = new ProviderInfo(); // as a documents provider is declared
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SAFDocumentProvider.class).create(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Collects display names in cursor order and closes the cursor, so a query result can be
     * passed straight in.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
        }
        cursor.close();
        return names;
    }

    @Test
    public void listsTheSignedDocuments() throws Exception {
        // "docRoot:" is the root with an empty path after the colon, so its children are the seven
        // files in the folder.
        Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "docRoot:"), null, (Bundle) null, null);
        assertEquals(7, children.getCount());
        children.moveToFirst();
        assertTrue(children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)).startsWith("docRoot:signed-"));
        assertEquals("application/pdf", children.getString(children.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
        // 6 is the byte length of "%PDF-" plus one digit.
        assertEquals(6, children.getLong(children.getColumnIndexOrThrow(Document.COLUMN_SIZE)));
        children.close();

        // A document URI for one id yields exactly one row, named by the file name after the
        // prefix.
        assertEquals(List.of("signed-3.pdf"), names(resolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, "docRoot:signed-3.pdf"), null, (Bundle) null, null)));
    }

    @Test
    public void recentsAreTheFiveLatestNewestFirst() throws Exception {
        // Seven files exist but only five come back, newest first. signed-1 and signed-2, the two
        // oldest, are left out.
        assertEquals(List.of("signed-7.pdf", "signed-6.pdf", "signed-5.pdf", "signed-4.pdf", "signed-3.pdf"),
                names(resolver.query(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, "docRoot"), null, (Bundle) null, null)));
    }

    @Test
    public void servesNothingOutsideTheSignedDocumentsFolder() throws Exception {
        // The ids cover a path that climbs out of the folder, a name with no file, and an id with
        // no root prefix. Each must throw FileNotFoundException; reaching fail means the provider
        // opened it.
        for (String id : new String[]{"docRoot:../secret.pdf", "docRoot:missing.pdf", "noroot"}) {
            try {
                resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, id), "r");
                fail(id);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
