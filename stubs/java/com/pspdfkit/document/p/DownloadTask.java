// Stand-in for the PDF kit's download job (its request and transfer code are not in the tree): downloads nothing; its progress ends at once.
package com.pspdfkit.document.p;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

public class DownloadTask {

    @NonNull
    public Flowable<DownloadProgress> getProgress() {
        return Flowable.empty();
    }

    public void cancel() {
    }
}
