/*
 * Reads and writes a UTF-8 text file at a path under the files directory of the context that
 * HostThreadWrapper holds. Neither method throws on an I/O failure: reading returns null and
 * writing returns false.
 */
package com.mideria.logging;

import com.mideria.mcm.HostThreadWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A text file the workflow engine keeps under the application's files directory.
 */
public final class ApplicationFile {
    private final File file;

    /**
     * The path is fixed at construction, and the wrapper's context must already be available by
     * then.
     */
    public ApplicationFile(String subpath) {
        file = new File(HostThreadWrapper.getInstance().getContext().getFilesDir(), subpath);
    }

    /** The file's text, or null when it can't be read. */
    public String readFromFile() {
        try (FileInputStream input = new FileInputStream(file)) {
            // The buffer is sized from the length at open time. If the file shrinks meanwhile, the
            // loop ends early and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = input.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean writeToFile(String contents) {
        File parent = file.getParentFile();
        // Missing parent directories are created first, and if that fails nothing is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // FileOutputStream truncates the file, so earlier contents are replaced rather than
        // appended.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(contents.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
