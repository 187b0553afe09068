package com.lanrilor.util;

import androidx.annotation.Keep;

import app.codec.StringDecoder3;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

/**
 * Provides the basic File APIs
 */
@Keep
public final class FileUtils
{
    private static final String TAG = "FileUtils";

    private FileUtils()
    {
        // prevent instantiation
    }

    /**
     * Clean a directory without deleting it.
     *
     * @param directory directory to clean
     * @throws IOException in case cleaning is unsuccessful
     */
    public static void cleanDirectory(File directory) throws IOException
    {
        File[] files = verifiedListFiles(directory);

        IOException exception = null;
        for (File file : files)
        {
            try
            {
                forceDelete(file);
            }
            catch (IOException ioe)
            {
                exception = ioe;
            }
        }

        if (null != exception)
        {
            throw exception;
        }
    }

    /**
     * Delete a directory recursively.
     *
     * @param directory directory to delete
     * @throws IOException in case deletion is unsuccessful
     */

    public static void deleteDirectory(File directory) throws IOException
    {
        if (!directory.exists())
        {
            return;
        }

        if (!isSymlink(directory))
        {
            cleanDirectory(directory);
        }

        if (!directory.delete())
        {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    /**
     * Deletes the given file and throws an exception when it cannot be deleted.
     *
     * @param file file or directory to delete, cannot be {@code null}
     * @throws NullPointerException if the file is {@code null}
     * @throws FileNotFoundException if the file was not found
     * @throws IOException in case deletion is unsuccessful
     */
    public static void forceDelete(File file) throws IOException
    {
        try
        {
            Method checkMethod = File.class.getMethod(StringDecoder3.decodeSegment(",5\u0005)1# 0*,2", '=', '\u0005'));
            Object result;

            try
            {
                result = checkMethod.invoke(file, new Object[0]);
            }
            catch (InvocationTargetException targetException)
            {
                throw targetException.getCause();
            }

            boolean checkResult = (Boolean) result;

            if (checkResult)
            {
                deleteDirectory(file);
            }
            else
            {
                boolean filePresent = file.exists();
                if (!file.delete())
                {
                    if (!filePresent)
                    {
                        throw new FileNotFoundException("File does not exist: " + file);
                    }

                    String message = "Unable to delete file: " + file;
                    throw new IOException(message);
                }
            }
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Determines whether the specified file is a Symbolic Link rather than an actual file.
     *
     * @param file the file to check
     * @return true if the file is a Symbolic Link
     * @throws IOException if an IO error occurs while checking the file
     */
    public static boolean isSymlink(File file) throws IOException
    {
        Objects.requireNonNull(file, "File must not be null");
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    private static File[] verifiedListFiles(File directory) throws IOException
    {
        try
        {
            Method checkMethod;

            if (!directory.exists())
            {
                String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }

            checkMethod = File.class.getMethod(StringDecoder3.decodeSegment("=F\u0016:B41A;=C", ',', '\u0005'));

            Object result;
            try
            {
                result = checkMethod.invoke(directory, new Object[0]);
            }
            catch (InvocationTargetException targetException)
            {
                throw targetException.getCause();
            }

            boolean checkResult = (Boolean) result;

            if (!checkResult)
            {
                String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            File[] files = directory.listFiles();

            if (files == null)
            {
                throw new IOException("Failed to list contents of " + directory);
            }

            return files;
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Overwrites the file with zeros and checks that it is zeroized properly.
     *
     * @param filePath filename to be zeroized and checked
     * @param fileSize number of bytes to write and check
     * @return true if file is zeroized
     */
    public static boolean zeroizeFile(@androidx.annotation.NonNull String filePath, long fileSize)
    {
        OutputStream outputStream = null;
        /** Block size for each zeroized write operation. */
        int bufSize = 512;
        byte[] buffer = new byte[bufSize];
        Arrays.fill(buffer, (byte) 0);

        int remainingBytes = (int) (fileSize % bufSize);

        try
        {
            outputStream = new FileOutputStream(filePath);
            /*
             * Each iteration of below loop performs writing to a file by *block-size* bytes.
             */
            for (int i = 0; i < (fileSize / bufSize); i++)
            {
                outputStream.write(buffer);
            }
            /*
             * Write the remaining number of bytes.
             */
            if (remainingBytes != 0)
            {
                outputStream.write(buffer, 0, remainingBytes);
            }
            outputStream.flush();
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            AppLog.error(TAG, "Not able to open the file", fileNotFoundException);
            return false;
        }
        catch (IOException ioException)
        {
            AppLog.error(TAG, "IO Exception during writing to file", ioException);
            return false;
        }
        finally
        {
            IoUtils.closeQuietly(outputStream);
        }

        /**
         * Check the contents of the file for reading whether it is zeroized.
         */
        InputStream inputStream = null;
        byte[] temp = new byte[bufSize];
        int j;
        try
        {
            inputStream = new FileInputStream(filePath);
            for (int i = 0; i < (fileSize / bufSize); i++)
            {
                /*
                 * Read block-size number of bytes from file and copy it to temp buffer.
                 */
                inputStream.read(temp);
                for (j = 0; j < bufSize; j++)
                {
                    if (temp[j] != 0)
                    {
                        AppLog.error(TAG, "file is not zeroized properly");
                        return false;
                    }
                }
            }

            if (remainingBytes != 0)
            {
                /*
                 * Read only the remaining number of bytes.
                 */
                inputStream.read(temp, 0, remainingBytes);
                for (j = 0; j < remainingBytes; j++)
                {
                    if (temp[j] != 0)
                    {
                        AppLog.error(TAG, "file is not zeroized properly");
                        return false;
                    }
                }
            }
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            AppLog.error(TAG, "Not able to open the file", fileNotFoundException);
            return false;
        }
        catch (IOException ioException)
        {
            AppLog.error(TAG, "IOException during reading file", ioException);
            return false;
        }
        finally
        {
            IoUtils.closeQuietly(inputStream);
        }
        return true;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
