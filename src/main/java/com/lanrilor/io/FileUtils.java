package com.lanrilor.io;

import android.content.Context;

import app.codec.StringDecoder3;

import com.lanrilor.util.LanriLorLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Utilities for files and file paths.
 * 
 */
public class FileUtils {

    public static boolean isWritablePath(String pathStr) {
        try {
            File path = new File(pathStr);
            return path.canWrite();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the applications data except lib.
     * @param context not null.
     * @return true if files deleted or if nothing deleted.
     */
    public static boolean deleteAppDataExceptLib(Context context) {
        if (null == context) {
            return false;
        }

        boolean success = true;
        File cacheDir = context.getCacheDir();
        if (null == cacheDir) {
            return false;
        }

        File dataParent = new File(cacheDir.getParent());
        String[] dataDirFiles = dataParent.list();
        for (String subdataFileStr : dataDirFiles) {
            if ("lib".equals(subdataFileStr))
                continue;

            // Once a deletion failed, the remaining entries are left in place.
            if (success && FileUtils.deleteFile(new File(dataParent, subdataFileStr))) {
                success = true;
            }
            else {
                success = false;
            }
        }

        return success;
    }

    // Deletes the given file and, where needed, its nested entries.
    public static boolean deleteFile(File file) {
        try {
            try {
                if (!file.exists()) {
                    return file.delete();
                }
            } catch (final Exception e) {
                return false;
            }

            final Method checkMethod = File.class.getMethod(StringDecoder3.decodeString("", '\t', '\u009a', '\u0003'));
            Object checkResult;
            try {
                try {
                    checkResult = checkMethod.invoke(file);
                } catch (InvocationTargetException invokeException) {
                    // Unwrap and throw actual exception that was thrown while invoking.
                    throw invokeException.getCause();
                }
            } catch (final Exception e) {
                return false;
            }

            boolean checkPassed = (Boolean) checkResult;
            try {
                if (checkPassed) {
                    return deleteDirectory(file);
                }

                return file.delete();
            } catch (final Exception e) {
                return false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes a directory, including all children directories and files.
     *
     * @param directoryFile
     *            the directory to delete
     * @return true if the directory was successfully deleted, otherwise false.
     */
    private static boolean deleteDirectory(File directoryFile) {
        try {
            final Method checkMethod = File.class.getMethod(StringDecoder3.decodeSegment("", 'A', '\0'));
            Object checkResult;
            try {
                try {
                    checkResult = checkMethod.invoke(directoryFile);
                } catch (InvocationTargetException invokeException) {
                    // Unwrap and throw actual exception that was thrown while invoking.
                    throw invokeException.getCause();
                }
            } catch (Exception e) {
                LanriLorLog.error("error removing file", e);
                return false;
            }

            boolean checkPassed = (Boolean) checkResult;
            try {
                // Check failed: delete the entry directly.
                if (!checkPassed) {
                    return directoryFile.delete();
                }

                // Delete all nested entries first.
                boolean nestedDeleteSuccess = true;
                for (File directoryEntry : directoryFile.listFiles()) {
                    // If any nested entry cannot be deleted, short circuit and preserve false.
                    if (nestedDeleteSuccess && deleteDirectory(directoryEntry)) {
                        nestedDeleteSuccess = true;
                    }
                    else {
                        nestedDeleteSuccess = false;
                    }
                }

                // When all entries are deleted, only then can this directory be deleted.
                if (nestedDeleteSuccess && directoryFile.delete()) {
                    return true;
                }
            } catch (Exception e) {
                LanriLorLog.error("error removing file", e);
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean deletePath(String transactionDataFilePathStr) {
        if (null == transactionDataFilePathStr) {
            return false;
        }

        final File transactionDataFile = new File(transactionDataFilePathStr);
        return deleteFile(transactionDataFile);
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param filesPaths Not null array of file paths.
     * @return true if any one file exists.
     */
    public static boolean anyExists(String[] filesPaths) {
        for (String filePathStr : filesPaths) {
            try {
                File testFile = new File(filePathStr);
                if (testFile.exists()) {
                    return true;
                }
            }
            catch (Exception dontCare) {
                continue; // filePathStr is a bad path
            }
        }
        return false; // all files do not exist.
    }

    /**
     * Reads the first line of any file. File must exist.
     *
     * @param filePath the file's path.  Must not be null.
     * @return first line of the file. Can be null or empty.
     * @throws IOException if there is trouble reading the file.
     */
    public static String readFirstLine(final String filePath) throws IOException {
        final BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
        try {
            return bufferedReader.readLine();
        } finally {
            bufferedReader.close();
        }
    }

    /**
     * Renames the file within its parent directory.
     * @param file The file who needs to be renamed
     * @param filename New filename.
     * @return the renamed file, or the original file if it does not exist or renaming threw.
     */
    public static File renameFile(File file,String filename) {

        File file_orignimal = file;

        if(file_orignimal.exists()) {
            File dest_file;
            try {
                dest_file = new File(file.getParent(),filename);
                file_orignimal.renameTo(dest_file);
                return dest_file;
            }catch(Exception e) {
                LanriLorLog.error("Rename Error: "+e, e);
                return file_orignimal;
            }
        }
        return file_orignimal;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
