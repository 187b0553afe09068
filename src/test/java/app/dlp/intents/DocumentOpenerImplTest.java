/*
 * Checks that opening a local file hands it to a single allowed viewer through a content URI
 * rather than a file path. The package manager shadow gets two viewers for the same VIEW intent,
 * while the opener's allow-list supplier names only one. The test then reads the activity the
 * opener started.
 */
package app.dlp.intents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DocumentOpenerImplTest {

    private static ResolveInfo viewer(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Viewer";
        return info;
    }

    @Test
    public void opensTheFileOnlyInTheAllowedAppThroughTheDlpProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pdf = new File(activity.getFilesDir(), "signed.pdf");
        // Passes whether the file is created now or already exists.
        assertEquals(true, pdf.createNewFile() || pdf.exists());
        // The content URI the opener is expected to build from the file's name. The query intent
        // is built from it, so the registered viewers are tied to this exact data and type.
        Uri expected = Uri.parse("content://com.bradaria.pivd.framework.dlpprovider/files/signed.pdf");
        Intent query = IntentResolver.buildViewIntent(expected, "application/pdf");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, viewer("com.example.allowed"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, viewer("com.example.other"));

        // The lambda is the allow-list; only its one package may receive the file.
        new DocumentOpenerImpl(() -> Collections.singletonList("com.example.allowed"))
                .openFile(activity, pdf.getPath(), "application/pdf", null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.allowed", started.getPackage());
        assertEquals(expected, started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
