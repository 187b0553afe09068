package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The settings file lives under the external storage root; a file that cannot be opened for
 * writing is reported in the log, not thrown to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageTest {

    @Test
    public void writeDataToUnopenableFileReturnsNormally() {
        ExternalStorage storage = new ExternalStorage("settings.txt", false);
        // A folder in the file's place makes opening the file for writing fail.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/data/data/com.mideria.settings/settings.txt");
        assertTrue(folder.mkdirs());

        storage.writeData("identities");

        assertEquals("", storage.readData());
    }
}
