/*
 * Lists the regular files in the app's signed-documents directory, showing each file's name and
 * last-modified date, or an empty-state view when none exist. The list is loaded once per
 * onCreateView. The adapter shares the same List object, so deletions update the files on disk and
 * the rows together and show the empty state when the last one goes. Tapping a row copies the file
 * into a cache subdirectory and opens PdfViewActivity on a FileProvider URI for the copy. Sharing
 * uses a FileProvider URI for the stored file itself.
 */
package com.bradaria.pivd.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.visionux.ui.patterns.EmptyState;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.FileUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.PdfViewActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignedDocsFragment extends Fragment {
    private static final String TAG = "SignedDocsFrag";
    /**
     * Subdirectory of the signed-docs cache directory where documents are copied before being
     * opened.
     */
    private static final String TEMP_DIR_NAME = "tempDir";
    /**
     * Intent extra set to true when the viewer is opened from this list.
     */
    public static final String EXTRA_FROM_SIGNED_DOCS_PAGE = "FromSignedDocsPage";

    private EmptyState emptyView;
    private Context appContext;
    private List<File> documents;
    private RecyclerView recyclerView;


    public static SignedDocsFragment newInstance() {
        return new SignedDocsFragment();
    }

    /**
     * Used both when the initial load finds nothing and after the last row is deleted.
     */
    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Appends only regular files, skipping subdirectories; a null directory, or a null result from
     * listFiles, adds nothing. The row order is whatever listFiles returns.
     */
    private void loadDocuments() {
        File storeDir = AppUtil.getInstance(appContext).getSignedDocsDir();
        if (storeDir != null) {
            File[] files = storeDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        documents.add(file);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_list_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (EmptyState) view.findViewById(R.id.emptyView);

        // Requires a non-null container, whose context supplies the application context used by
        // the file store and the FileProvider calls.
        appContext = container.getContext().getApplicationContext();

        // A fresh list on each view creation, so recreating the view does not duplicate entries.
        documents = new ArrayList<>();
        loadDocuments();

        if (documents.size() == 0) {
            showEmptyState();
        } else {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));

            SignedDocsAdapter signedDocsAdapter = new SignedDocsAdapter(documents);
            recyclerView.setAdapter(signedDocsAdapter);
        }

        return view;
    }

    /**
     * items is the fragment's documents list, not a copy.
     */
    class SignedDocsAdapter extends RecyclerView.Adapter<SignedDocsAdapter.SignedDocViewHolder> {
        private List<File> items;

        SignedDocsAdapter(List<File> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SignedDocViewHolder holder, int position) {
            // The bound file is kept on the holder so the share, delete and open handlers act on
            // whatever row the holder currently shows.
            holder.file = items.get(position);
            holder.nameView.setText(items.get(position).getName());
            holder.dateView.setText(CredentialsHelper.formatDate(items.get(position).lastModified()));
        }

        @NonNull
        @Override
        public SignedDocViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.signeddoc_list_item, parent, false);

            return new SignedDocViewHolder(view);
        }

        class SignedDocViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView dateView;
            private File file;
            /**
             * Each holder looks up the app's file store once, when it is created.
             */
            private AppUtil store = AppUtil.getInstance(appContext);

            SignedDocViewHolder(View view) {
                super(view);

                nameView = (TextView) view.findViewById(R.id.tvSignedDocName);
                dateView = (TextView) view.findViewById(R.id.tvSignedDocTimeStamp);
                view.findViewById(R.id.shareDocIcon).setOnClickListener(this::onShareClicked);

                view.findViewById(R.id.deleteDocIcon).setOnClickListener(this::onDeleteClicked);

                view.setOnClickListener(this::onOpenClicked);
            }

            /**
             * Copies the document into a cache subdirectory and returns the copy, or null when the
             * directory is unavailable or cannot be created, or the copy fails.
             */
            private File prepareTempFile() {
                final File tempDirPath = store.getSignedDocsCacheDir();
                if (tempDirPath != null) {
                    File tempDir = new File(tempDirPath, TEMP_DIR_NAME);
                    if (tempDir.exists() || tempDir.mkdir()) {
                        // The copy keeps the original file name, so opening the same document
                        // again reuses the same cache path.
                        File tempFile = new File(tempDir, file.getName());
                        try {
                            FileUtil.copyFile(file, tempFile);
                        } catch (IOException e) {
                            return null;
                        }
                        return tempFile;
                    }
                }
                return null;
            }

            /**
             * Shares the stored document itself, not a cache copy; the authority string must match
             * the FileProvider declared for these files.
             */
            private void onShareClicked(View view) {
                Uri uri = FileProvider.getUriForFile(
                        appContext,
                        "com.bradaria.pivd.signedpdfsfileprovider",
                        file
                );
                startActivity(store.createShareIntent(uri));
            }

            /**
             * Skips clicks while the holder has no adapter position, and changes the list only
             * when the file is really deleted, so the rows never drift from the disk. For example,
             * deleting row 1 of 3 leaves two rows, and deleting the final row switches to the
             * empty state.
             */
            private void onDeleteClicked(View view) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && file.delete()) {
                    SignedDocsAdapter.this.items.remove(position);
                    notifyItemRemoved(position);
                    if (items.size() == 0) {
                        showEmptyState();
                    }
                }
            }

            /**
             * If the cache copy cannot be made, the tap is ignored without any message.
             */
            private void onOpenClicked(View view) {
                File tempFile = prepareTempFile();
                if (tempFile == null) {
                    return;
                }
                Intent intent = new Intent(appContext, PdfViewActivity.class);
                intent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                                appContext,
                                "com.bradaria.pivd.signedpdfsfileprovider",
                                tempFile
                        ));
                intent.putExtra(EXTRA_FROM_SIGNED_DOCS_PAGE, true);
                startActivity(intent);
            }
        }
    }
}
