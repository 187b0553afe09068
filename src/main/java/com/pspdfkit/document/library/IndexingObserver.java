package com.pspdfkit.document.library;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Implement this interface to be notified about the current document indexing operation.
 */
public interface IndexingObserver  {

	/**
	 * <p>This method will be called to let the observer know that a document with the provided
	 * document identifier has successfully been indexed or not.</p>
	 *
	 * @param documentIdentifier The identifier of the document that was indexed.
	 * @param successful Whether the document was indexed successfully or not.
	 */
	void onDocumentIndexed(@NonNull String documentIdentifier, boolean successful);

	/**
	 * <p>This method will be called to check if the indexing is paused or not.</p>
	 *
	 * @return Whether or not indexing is paused.
	 */
	boolean isPaused();

	/**
	 * Implement this method to retrieve the individual preview text generated for the given page of the
	 * document with the provided identifier.
	 *
	 * @param documentIdentifier The identifier of the document that the preview was generated for.
	 * @param pageIndex The page the preview was generated for.
	 * @param previewString The preview string.
	 */
	void onPreviewTextGenerated(@NonNull String documentIdentifier, @IntRange(from = 0) int pageIndex, @NonNull String previewString);

	/**
	 * Implement this method to be notified when indexing of the document with the provided UID failed.
	 *
	 * @param documentUid The identifier of the document that could not be indexed correctly.
	 */
	void onIndexingFailed(@NonNull String documentUid);
}
