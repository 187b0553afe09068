package com.bradaria.pivd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.PdfSigningModule;
import com.bradaria.pivd.R;
import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContextHolder;

import credentials.manager.CredentialsModuleKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.koin.core.context.ContextFunctionsKt.loadKoinModules;

/**
 * The signed-documents screen lists the signed PDFs; a document is shared through the signed-docs
 * FileProvider (not back to this app), opened as a cached copy on the PDF screen, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedDocumentsActivityTest {

    @After
    public void stopKoin() {
        SDKContextHolder.resetInstance();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void listsSharesOpensAndDeletesSignedDocuments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does; PIVDApplication adds its modules
        loadKoinModules(List.of(CredentialsModuleKt.getCredentialsModule(), PdfSigningModule.getModule()));
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "session".getBytes()); // the SDK context the login start opens
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File docs = AppUtil.getInstance(app).getSignedDocsDir();
        for (File file : docs.listFiles()) {
            file.delete();
        }
        File only = new File(docs, "contract-signed.pdf");
        Files.write(only.toPath(), "%PDF-1.7".getBytes());

        SignedDocumentsActivity activity = Robolectric.buildActivity(SignedDocumentsActivity.class).create().start().get(); // not resumed: the login guard's resume (SDK session) is not under test
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        shadowOf(app).clearNextStartedActivities();

        row.findViewById(R.id.shareDocIcon).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.bradaria.pivd.signedpdfsfileprovider/signed_docs/contract-signed.pdf", shared.toString());
        Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
        assertEquals(new ComponentName(app, PIVDSplashActivity.class), excluded[0]);

        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("content://com.bradaria.pivd.signedpdfsfileprovider/signed_docs_cache/tempDir/contract-signed.pdf",
                open.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(AppUtil.getInstance(app).getSignedDocsCacheDir(), "tempDir/contract-signed.pdf").isFile());

        row.findViewById(R.id.deleteDocIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(only.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void aRecreatedScreenShowsOneDocumentList() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        loadKoinModules(List.of(CredentialsModuleKt.getCredentialsModule(), PdfSigningModule.getModule()));
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().setPayload(app, "session".getBytes());

        Bundle saved = new Bundle();
        Robolectric.buildActivity(SignedDocumentsActivity.class).create().start().saveInstanceState(saved).stop().destroy();
        // restored as after a rotation; not resumed, as above
        ActivityController<SignedDocumentsActivity> screen = Robolectric.buildActivity(SignedDocumentsActivity.class).create(saved).start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.container).count());
    }
}
