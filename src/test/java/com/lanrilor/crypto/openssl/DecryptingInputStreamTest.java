package com.lanrilor.crypto.openssl;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class DecryptingInputStreamTest {

    @Test
    public void aMissingFileIsReportedWhenTheStreamIsOpened() {
        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.enc");

        assertThrows(FileNotFoundException.class, () -> new DecryptingInputStream(missing, new byte[32]));
    }
}
