package com.lanrilor.crypto.openssl;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class EncryptingOutputStreamTest {

    @Test
    public void aPathThatCannotBeOpenedIsReportedWhenTheStreamIsOpened() {
        File unopenable = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing/out.enc");

        assertThrows(FileNotFoundException.class, () -> new EncryptingOutputStream(unopenable, new byte[32]));
    }
}
