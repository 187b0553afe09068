package com.lanrilor.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The SDK's file log: cached entries are written to awlog.txt when the log file is opened for
 * upload, the timed log keeps only entries at or above its level, and the file is cut back to its
 * newest bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        SdkLog.setTimedLogging(false);
        SdkLog.getInstance(null);
    }

    private static String read(ParcelFileDescriptor descriptor) throws Exception {
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cachedEntriesReachTheLogFilesAndTheFileKeepsItsNewestBytes() throws Exception {
        SdkLog.getInstance(app);
        LogFileWriter writer = LogFileWriter.getInstance(app);
        SdkLog.setTimedLogging(true);
        LogFileWriter.setTimedLevel(Log.WARN);

        assertTrue(writer.addEntry(new LogEntry(Log.INFO, "Sync", "settings fetched")));
        assertTrue(writer.addEntry(new LogEntry(Log.ERROR, "Sync", "console unreachable")));
        // Read through a stream that closes the descriptor (the host can't close the ParcelFileDescriptor itself).
        String timed = read(SdkLog.openLogFile());
        assertFalse(timed.contains("settings fetched"));
        assertTrue(timed.contains("console unreachable"));

        SdkLog.setTimedLogging(false);
        File file = new File(app.getFilesDir(), "awlog.txt");
        String full = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(full.indexOf("settings fetched") < full.indexOf("console unreachable"));

        LogFileWriter.truncateLogFile(20);
        assertEquals(20, file.length());
        assertEquals(full.substring(full.length() - 20), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
