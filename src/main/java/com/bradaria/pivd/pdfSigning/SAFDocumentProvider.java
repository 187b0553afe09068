package com.bradaria.pivd.pdfSigning;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.task.PivdManagedConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Provides signed PDF files to SAF client apps.
 */
public class SAFDocumentProvider extends DocumentsProvider {
    private static final String TAG = "SAFDocumentProvider";
    private static final String ROOT_ID = "docRoot";

    // Initial heap capacity; up to MAX_RECENT_CAPACITY + 1 files are returned for Recents.
    private static final int MAX_RECENT_CAPACITY = 5;
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID,
    };

    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
    };

    private File rootDirectory;

    /**
     * Constructs the document ID for a file.
     *
     * @param file The file whose document ID is desired.
     * @return The documentID for this file.
     */
    private String getDocumentId(File file) {
        final String path = file.getAbsolutePath();

        // Start at first char of path under root
        final String rootPath = rootDirectory.getPath();
        // The slice skips the separator after the root, so the root itself maps to "docRoot:" with
        // an empty path and a child file maps to "docRoot:name.pdf".
        String relativePath = path.equals(rootPath) ? "" : rootPath.endsWith("/") ?
                path.substring(rootPath.length()) :
                path.substring(rootPath.length() + 1);

        return ROOT_ID + ":" + relativePath;
    }

    /**
     * Returns the file identified by a documentId in the document provider.
     *
     * @param documentId The documentId referencing the file.
     * @return The file corresponding to the documentId.
     * @throws FileNotFoundException In case the file doesn't exist.
     */
    private File getFileForDocumentId(String documentId) throws FileNotFoundException {
        final File parent = rootDirectory;

        // A bare "docRoot" without a colon is accepted as the root as well as "docRoot:".
        if (documentId.equals(ROOT_ID)) {
            return parent;
        }

        // The search starts at index 1, so a colon in the first position is not used as the split
        // point.
        final int splitIndex = documentId.indexOf(':', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("Missing root for " + documentId);
        } else {
            final String path = documentId.substring(splitIndex + 1);
            final File target = new File(parent, path);
            try {
                // The canonical check rejects ids whose path escapes the root through "..", for
                // example "docRoot:../x", and also rejects symlinks that point outside it.
                if (!isInsideDirectory(parent, target)) {
                    throw new FileNotFoundException("Invalid path for " + documentId);
                }
            } catch (IOException e) {
                throw new FileNotFoundException("Unable to resolve " + documentId);
            }
            if (!target.exists()) {
                throw new FileNotFoundException("Missing file for " + documentId
                        + " at " + target);
            }
            return target;
        }
    }

    /**
     * Checks whether a file resolves to the given directory or a location below it.
     *
     * @param base   The directory that must contain the file.
     * @param target The file to check.
     * @return True if the file lies within the directory.
     * @throws IOException If a canonical path cannot be resolved.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling directory that shares the prefix, such as
        // "/a/docs2" against "/a/docs", from counting as inside the root.
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Obtains the MIME type of a file.
     *
     * @param file The file whose MIME type is required.
     * @return The mime type of the file.
     */
    private String getMimeType(@NonNull File file) {
        // Every non-directory is reported as a PDF whatever its extension.
        return file.isDirectory() ?
                Document.MIME_TYPE_DIR :
                "application/pdf";
    }

    /**
     * Adds a representation of a file to a cursor.
     *
     * @param result     The cursor to modify.
     * @param documentId The document ID representing the desired file. May be null if file is.
     * @param file       The File object representing the desired file. May be null if documentId is.
     * @throws FileNotFoundException In case the given file doesn't exist.
     */
    private void includeFile(MatrixCursor result, String documentId, File file)
            throws FileNotFoundException {

        // Exactly one of documentId and file must be non-null; when both are null the call fails.
        if (documentId == null) {
            documentId = getDocumentId(file);
        } else {
            file = getFileForDocumentId(documentId);
        }

        // With no flags set, clients get documents they cannot write, delete or rename.
        int flags = 0;

        final String displayName = file.getName();
        final String mimeType = getMimeType(file);

        final MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        // COLUMN_ICON is optional, and skipped for now.
        row.add(Document.COLUMN_FLAGS, flags);
    }

    /**
     * Returns a document projection array, setting a strict default projection if none is given.
     *
     * @param projection The projection headers in string array form.
     * @return A strict projection which must not be null.
     */
    private static String[] getDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Returns a projection headers for root directories, setting a restrict projection if none is
     * given.
     *
     * @param projection The projection headers in string array form.
     * @return A strict projection which must not be null.
     */
    private static String[] getRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * Returns the MIME type of the file identified by the given document ID.
     *
     * @param documentId The documentId referencing the file.
     * @return The MIME type of the file.
     * @throws FileNotFoundException If the file does not exist.
     */
    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        File file = getFileForDocumentId(documentId);
        return getMimeType(file);
    }

    /**
     * Initialises the DocumentProvider upon creation.
     */
    @Override
    public boolean onCreate() {
        // The root is read once at creation, and every document id is resolved against it.
        rootDirectory = AppUtil.getInstance(getContext()).getSignedDocsDir();
        return true;
    }

    /**
     * Opens a Seekable ParcelFileDescriptor for the document identified by the given document ID,
     * allowing random access.
     *
     * @param documentId The document ID of the file whose descriptor is required.
     * @param mode       The access mode required for the file.
     * @param signal     A CancellationSignal to be checked when picking the file.
     * @return The opened Seekable ParcelFileDescriptor.
     * @throws FileNotFoundException In case the given file doesn't exist.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
                                             @Nullable CancellationSignal signal) throws FileNotFoundException {
        final File file = getFileForDocumentId(documentId);
        final int accessMode = ParcelFileDescriptor.parseMode(mode);

        return ParcelFileDescriptor.open(file, accessMode);
    }

    /**
     * Returns a cursor with a row for each child present inside the parent documentId.
     *
     * @param parentDocumentId Parent document Id of the file
     * @param projection       The projection headers in string array form.
     * @return Cursor containing the child documents
     * @throws FileNotFoundException In case the given documentId doesn't exist.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        final File parent = getFileForDocumentId(parentDocumentId);
        // listFiles returns null when the parent is not a directory, which happens for a file id,
        // and the loop then throws NullPointerException.
        for (File file : parent.listFiles()) {
            // Adds the file's display name, MIME type, size, and so on.
            includeFile(result, null, file);
        }
        return result;
    }

    /**
     * Returns a cursor with a row for the given documentId.
     *
     * @param documentId The document ID representing the desired/child file.
     * @param projection The projection headers in string array form.
     * @return Cursor containing the document
     * @throws FileNotFoundException In case the given documentId doesn't exist.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        includeFile(result, documentId, null);
        return result;
    }

    /**
     * Returns a cursor with rows for the recent documents present inside the parent documentId.
     *
     * @param parentDocumentId The parent document ID representing the desired/child file.
     * @param projection       The projection headers in string array form.
     * @return Cursor containing the recent documents
     * @throws FileNotFoundException In case the given documentId doesn't exist.
     */
    @Override
    public Cursor queryRecentDocuments(String parentDocumentId, String[] projection)
            throws FileNotFoundException {

        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));
        final File parent = getFileForDocumentId(parentDocumentId);

        // This comparator sorts last modified DESC (latest modified will be at the top).
        Comparator<File> lastModifiedComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        };

        // The capacity is only an initial size and not a limit; every file is added to the heap.
        PriorityQueue<File> lastModifiedFiles = new PriorityQueue<>(MAX_RECENT_CAPACITY,
                lastModifiedComparator);

        // Add all files in this directory to heap where the latest for them is at the top.
        Collections.addAll(lastModifiedFiles, parent.listFiles());

        // Take up to MAX_RECENT_CAPACITY files
        for (int i = 0; i < MAX_RECENT_CAPACITY && !lastModifiedFiles.isEmpty(); ++i) {
            includeFile(result, null, lastModifiedFiles.remove());
        }

        return result;
    }

    /**
     * Gets all the root directories of the document directory structure.
     *
     * @param projection The projection headers in string array form.
     * @return A Cursor with the retrieved root directories.
     * @throws FileNotFoundException In case the given file's doesn't exist.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {

        // Create a cursor with either the requested fields, or the default projection if "projection" is null.
        final MatrixCursor result = new MatrixCursor(getRootProjection(projection));

        // If PDF signing is not enabled, return an empty cursor.
        if (!PivdManagedConfig.isPdfSigningEnabled()) {
            return result;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required.
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
        // This gives "docRoot:", which getFileForDocumentId maps back to the root directory.
        row.add(Root.COLUMN_DOCUMENT_ID, getDocumentId(rootDirectory));
        row.add(Root.COLUMN_MIME_TYPES, "application/pdf");

        // These columns are optional.
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher_icon);

        return result;
    }

    /**
     *返回与搜索文档相关的mimeypes，即当前目录中具有搜索查询匹配的文件名的文件
     *
     * @param parentDocumentId Parent document Id of the file
     * @param query            Required query string
     * @param projection       The projection headers in string array form.
     * @return Cursor containing the Mime Types of the file
     * @throws FileNotFoundException In case the given parentDocumentId's file doesn't exist.
     */
    @Override
    public Cursor querySearchDocuments(String parentDocumentId, String query, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(getDocumentProjection(projection));

        // Create a File object for each parent id
        final File parent = getFileForDocumentId(parentDocumentId);

        // Iterate through all files in the file structure under the parent.
        for (File file : parent.listFiles()) {
            // The match ignores case, uses the default locale and is not recursive; an empty query
            // matches every file in the directory.
            if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                includeFile(result, null, file);
            }
        }
        return result;
    }
}
