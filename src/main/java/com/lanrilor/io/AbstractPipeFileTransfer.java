package com.lanrilor.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public abstract class AbstractPipeFileTransfer extends ContentProvider {
    /**
     * INTERNAL CONSTANTS - DO NOT MODIFY.
     */
    class Columns {
        static final String EMPTY = "";
        static final String DISPLAY_NAME = "_display_name";
        static final String SIZE = "_size";
        static final String DATA = "_data";
    }

    protected abstract String getFilePathForUri(final Uri uri);

    protected long getFileSize(final Uri uri) {
        return -1;
    }

    protected abstract FileInputStream openInputStream(final String path) throws FileNotFoundException;

    protected String getDisplayName(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    protected abstract void copyStream(final FileInputStream in, final FileOutputStream out);

    @Override
    public @Nullable String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public @Nullable Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public @Nullable ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor[] pipe = null;
        try {
            pipe = ParcelFileDescriptor.createPipe();
            PipeCopyThread pct = new PipeCopyThread(openInputStream(uri.getLastPathSegment()), pipe[1].getFd());
            pct.setPriority(Thread.MAX_PRIORITY);
            pct.start();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }
        return pipe[0];
    }

    private class PipeCopyThread extends Thread {
        FileInputStream fis;
        int fdToWrite;
        PipeCopyThread(FileInputStream fis, int fdToWrite) {
            this.fis = fis;
            this.fdToWrite = fdToWrite;
        }

        public void run() {
            FileOutputStream out = new FileOutputStream(ParcelFileDescriptor.adoptFd(fdToWrite).getFileDescriptor());
            copyStream(fis, out);
        }
    }

    @Override
    public @Nullable Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[] {Columns.EMPTY, Columns.SIZE, Columns.DATA};
        }

        MatrixCursor matrixCursor = new MatrixCursor(projection, 1);

        MatrixCursor.RowBuilder row = matrixCursor.newRow();
        for (String column : projection) {
            Object val = null;
            if (Columns.DISPLAY_NAME.equals(column)) {
                val = getDisplayName(uri);
            } else if (Columns.SIZE.equals(column)) {
                val = getFileSize(uri);
            } else if (Columns.DATA.equals(column)) {
                val = getFilePathForUri(uri);
            }
            row.add(val);
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }
}
