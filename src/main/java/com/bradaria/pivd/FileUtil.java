package com.bradaria.pivd;

import androidx.annotation.NonNull;

import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    /**
     * This method copies contents from an "input file" to an "output file".
     *
     * @param inputFile file to copy from.
     * @param outputFile file to copy to.
     * @throws IOException if the copy failed; the output file may then be partial.
     */
    public static void copyFile(@NonNull File inputFile,
                                @NonNull File outputFile) throws IOException {
        try {
            // Both streams are closed by try-with-resources, even when the copy fails. The output
            // file is created or truncated.
            try (InputStream in = new FileInputStream(inputFile);
                 OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buf = new byte[1024];
                int len;
                // read() returns -1 at end of file. The file is copied in 1024-byte chunks.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            // The IOException is logged and rethrown, so callers learn that the copy failed and the
            // output file may be partial.
            LanriLorLog.error(TAG, "IO exception while copying signed files." + e);
            throw e;
        }
    }
}
