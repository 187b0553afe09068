package com.pspdfkit.document.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.exceptions.PSPDFKitException;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.internal.NativeFormDocument;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.SdkInfo;
import com.pspdfkit.internal.jni.NativeDocument;
import com.pspdfkit.internal.jni.NativeDocumentDescriptor;
import com.pspdfkit.internal.jni.NativeDocumentLibrary;
import com.pspdfkit.internal.jni.NativeDocumentLibraryIndexStatusProgress;
import com.pspdfkit.internal.jni.NativeDocumentLibraryPreviewResult;
import com.pspdfkit.internal.jni.NativeDocumentLibraryQuery;
import com.pspdfkit.internal.jni.NativeDocumentLibraryQueryResultHandler;
import com.pspdfkit.internal.jni.NativeEnqueueOptions;
import com.pspdfkit.internal.jni.NativeFTSVersion;
import com.pspdfkit.internal.jni.NativeLibraryDocumentDescriptor;
import com.pspdfkit.internal.jni.NativeThreadPriority;
import com.pspdfkit.utils.PdfLog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DocumentLibrary  {

	@StringDef({ PORTER_TOKENIZER_NAME, UNICODE_TOKENIZER_NAME })
	@Retention(RetentionPolicy.SOURCE)
	public @interface TokenizerName {}

	public static final String PORTER_TOKENIZER_NAME = "PorterTokenizer";
	public static final String UNICODE_TOKENIZER_NAME = "UnicodeTokenizer";

	private static final String LOG_TAG = "PSPDFKit.PdfLibrary";

	@VisibleForTesting
	@NonNull
	final NativeDocumentLibrary nativeLibrary;

	@VisibleForTesting
	final Map<IndexingObserver, IndexingObserverWrapper> observers = new HashMap<>();

	/**
	 * Checks the license before creating anything native. A null tokenizer name leaves the choice
	 * to the native library.
	 */
	private DocumentLibrary(@NonNull String path, @Nullable String tokenizerName) {
		if (!Modules.getLicenseFeatures().isFullTextSearchLicensed()) {
			throw new InvalidPSPDFKitLicenseException(
					"Your current license does not allow usage of full-text search.");
		}

		NativeDocumentLibrary library = NativeDocumentLibrary.create(
				path, null, null, NativeThreadPriority.VERY_LOW, tokenizerName,
				NativeFTSVersion.HIGHEST_AVAILABLE);
		// The native factory returns null on failure, and that is turned into an exception so a
		// constructed library always has a native peer.
		if (library == null) {
			throw new PSPDFKitException("Could not initialize document library.");
		}
		this.nativeLibrary = library;
	}

	/**
	 * Create or open a library at the given path without specifying a tokenizer.
	 * To use a specific tokenizer, use {@link #openWithTokenizer(String, String)}.
	 *
	 * @param path The path to the database that keeps track of documents that have been indexed.
	 * @return An initialized library.
	 */
	public static DocumentLibrary open(@NonNull String path) throws IOException {
		return new DocumentLibrary(path, null);
	}

	/**
	 * Create or open a library at the given path with a tokenizer name specifying which FTS
	 * tokenizer to use. Can be one of the provided constants
	 * {@link #PORTER_TOKENIZER_NAME} or {@link #UNICODE_TOKENIZER_NAME}.
	 *
	 * @param path The path to the database that keeps track of documents that have been indexed.
	 * @param tokenizerName The name of the tokenizer to use (one of {@link #PORTER_TOKENIZER_NAME} or
	 *                      {@link #UNICODE_TOKENIZER_NAME}).
	 * @return An initialized library.
	 */
	public static DocumentLibrary openWithTokenizer(
			@NonNull String path, @NonNull @TokenizerName String tokenizerName)
			throws IOException {
		// Reading this field forces static initialization of SdkInfo.
		int buildNumber = SdkInfo.BUILD_NUMBER;

		String tokenizerNameValue;
		// The comparison ignores case, so "portertokenizer" is accepted too. The public constant
		// is then mapped to the native tokenizer name rather than passed on as it is.
		if (PORTER_TOKENIZER_NAME.equalsIgnoreCase(tokenizerName)) {
			tokenizerNameValue = NativeDocumentLibrary.porterTokenizerName();
		} else if (UNICODE_TOKENIZER_NAME.equalsIgnoreCase(tokenizerName)) {
			tokenizerNameValue = NativeDocumentLibrary.unicodeTokenizerName();
		} else {
			throw new IllegalArgumentException(
					String.format("Illegal tokenizer passed in: %s, should be one of %s, %s",
							tokenizerName, PORTER_TOKENIZER_NAME, UNICODE_TOKENIZER_NAME));
		}

		return new DocumentLibrary(path, tokenizerNameValue);
	}

	/**
	 * The indexing observer will be be kept in a strong reference so please make sure to
	 * remove the observer when you no longer expect updates.
	 *
	 * @param observer Provide a `IndexingObserver` listener to get notified about the current document
	 *                 indexing status.
	 */
	public void addIndexingObserver(@NonNull IndexingObserver observer) {
		// The map and the native registration change together under one lock, so add and remove
		// cannot interleave between them.
		synchronized (this.observers) {
			if (observer == null) {
				throw new IllegalArgumentException("Listener must not be null!");
			}
			// Each observer gets a wrapper of its own, kept in the map so the same wrapper can be
			// found again and unregistered. Adding the same observer twice keeps the first wrapper.
			if (this.observers.containsKey(observer)) {
				return;
			}
			IndexingObserverWrapper nativeObserver = new IndexingObserverWrapper(observer);
			this.observers.put(observer, nativeObserver);
			this.nativeLibrary.addIndexingObserver(nativeObserver);
		}
	}

	/**
	 * Delete all indexes and maps for all indexed documents.
	 */
	public void clearIndexes() {
		this.nativeLibrary.clearAllIndexes();
	}

	/**
	 * The same as {@link #indexDocuments(List)} except, that instead of passing in the document
	 * instances, this method accepts {@link DocumentSource}s.
	 */
	public void indexDocumentSources(@NonNull List<DocumentSource> documentSources) {
		if (documentSources == null) {
			throw new IllegalArgumentException("Document sources must not be null!");
		}
		ArrayList<NativeLibraryDocumentDescriptor> nativeDescriptors =
				new ArrayList<>(documentSources.size());
		for (DocumentSource source : documentSources) {
			// Every path of a multi-file source goes into one descriptor, so a source is indexed
			// as a single document.
			ArrayList<String> documentPaths = Preconditions.toArrayList(source.getDocumentPaths());
			nativeDescriptors.add(new NativeLibraryDocumentDescriptor(
					new NativeDocumentDescriptor(documentPaths, null), null, null, source.getPassword()));
		}

		// Document sources are always enqueued with no options, so IndexingOptions do not apply to
		// this path.
		this.nativeLibrary.enqueueDocumentDescriptors(nativeDescriptors,
				EnumSet.noneOf(NativeEnqueueOptions.class));
	}

	/**
	 * This method is the same as {@link #indexDocumentSources(List)} except that every document
	 * source has a corresponding data byte array that is stored as metadata in the library.
	 */
	public void indexDocumentSourcesWithData(
			@NonNull List<Pair<DocumentSource, byte[]>> documentSources) {
		if (documentSources == null) {
			throw new IllegalArgumentException("Document sources must not be null!");
		}
		ArrayList<NativeLibraryDocumentDescriptor> nativeDescriptors =
				new ArrayList<>(documentSources.size());
		for (Pair<DocumentSource, byte[]> source : documentSources) {
			ArrayList<String> documentPaths = Preconditions.toArrayList(source.first.getDocumentPaths());
			nativeDescriptors.add(new NativeLibraryDocumentDescriptor(
					new NativeDocumentDescriptor(documentPaths, null), source.second, null,
					source.first.getPassword()));
		}

		this.nativeLibrary.enqueueDocumentDescriptors(nativeDescriptors,
				EnumSet.noneOf(NativeEnqueueOptions.class));
	}

	/**
	 * Add a list of documents and enqueue them for indexing.
	 *
	 * <p>For the documents passed into this method the default indexing options are used. To pass
	 * other options use {@link #indexDocuments(List, IndexingOptions)}.</p>
	 *
	 * @param documents The list of document objects to be indexed.
	 */
	public void indexDocuments(@NonNull List<PdfDocument> documents) {
		this.indexDocuments(documents, IndexingOptions.DEFAULT_OPTIONS);
	}

	/**
	 * Same as {@link #indexDocuments(List)} except it also accepts indexing options
	 * to indicate indexing annotations or document text content should be skipped.
	 * It is not allowed to ignore annotations and document text content at the
	 * same time.
	 *
	 * @param documents The list of document objects to be indexed.
	 * @param options Indexing options to use during indexing.
	 */
	public void indexDocuments(@NonNull List<PdfDocument> documents, @NonNull IndexingOptions options) {
		if (documents == null) {
			throw new IllegalArgumentException("Documents array must not be null!");
		}
		if (options == null) {
			throw new IllegalArgumentException("Indexing options must not be null!");
		}
		ArrayList<NativeDocument> nativeDocuments = new ArrayList<>(documents.size());
		for (PdfDocument document : documents) {
			// The cast assumes every PdfDocument here is a NativeFormDocument. Any other
			// implementation throws ClassCastException.
			nativeDocuments.add(((NativeFormDocument) document).getNativeDocument());
		}
		this.nativeLibrary.enqueueDocuments(nativeDocuments, null, null, options.toEnumSet());
	}

	/**
	 * Same as {@link #indexDocuments(List)} except this method also allows embedding metadata into
	 * the indexing process. Metadata for a particular document is an additional byte array that
	 * accompanies the document.
	 *
	 * @param documents The list of document objects to be indexed along with their metadata.
	 */
	public void indexDocumentsWithData(@NonNull List<Pair<PdfDocument, byte[]>> documents) {
		this.indexDocumentsWithData(documents, IndexingOptions.DEFAULT_OPTIONS);
	}

	/**
	 * Same as {@link #indexDocumentsWithData(List)} except this method also accepts indexing options.
	 * It is not allowed to ignore annotations and document text content at the same time.
	 *
	 * @param documents The list of document objects to be indexed along with their metadata.
	 * @param options Indexing options to use during indexing.
	 */
	public void indexDocumentsWithData(
			@NonNull List<Pair<PdfDocument, byte[]>> documents, @NonNull IndexingOptions options) {

		if (documents == null) {
			throw new IllegalArgumentException("Documents array must not be null!");
		}
		if (options == null) {
			throw new IllegalArgumentException("Indexing options must not be null!");
		}
		ArrayList<NativeDocument> nativeDocuments = new ArrayList<>(documents.size());
		// Kept index-aligned with nativeDocuments, so the metadata at position i belongs to
		// document i. A null byte array is passed through unchanged.
		ArrayList<byte[]> metadata = new ArrayList<>(documents.size());
		for (Pair<PdfDocument, byte[]> pair : documents) {
			nativeDocuments.add(((NativeFormDocument) pair.first).getNativeDocument());
			metadata.add(pair.second);
		}
		this.nativeLibrary.enqueueDocuments(nativeDocuments, null, metadata, options.toEnumSet());
	}

	/**
	 * Fetches the current indexing status and progress for the given document.
	 *
	 * @param documentUid Fetches the indexing status for the document with the provided UID.
	 * @return An object containing the current status and the progress.
	 */
	@NonNull
	public LibraryIndexStatus getIndexStatus(@NonNull String documentUid) {
		if (documentUid == null) {
			throw new IllegalArgumentException("UID must not be null!");
		}
		NativeDocumentLibraryIndexStatusProgress nativeStatusProgress =
				this.nativeLibrary.indexStatus(documentUid);

		// The native status is mapped to the Java enum by ordinal. Both enums must keep the same
		// order and size, or a status maps wrongly or goes out of bounds.
		return new LibraryIndexStatus(LibraryIndexStatus.Status.values()[
				nativeStatusProgress.getIndexStatus().ordinal()],
				nativeStatusProgress.getProgress());
	}

	/**
	 * Retrieves a list of previously indexed documents in the library.
	 *
	 * @return A list of UIDs of documents that have been indexed, or an empty list if there are none.
	 */
	@NonNull
	public List<String> getIndexedUids() {
		ArrayList<String> indexedUids = this.nativeLibrary.indexedUids();
		// A null result from native is turned into an empty list, so callers never see null here.
		if (indexedUids == null) {
			return new ArrayList<>();
		}
		return indexedUids;
	}

	/**
	 * Returns the metadata byte array of the document with the given UID.
	 *
	 * @param documentUid The UID of the document for which the metadata should be returned.
	 * @return The metadata byte array for the document.
	 */
	@Nullable
	public byte[] getMetadataForUid(@NonNull String documentUid) {
		if (documentUid == null) {
			throw new IllegalArgumentException("UID must not be null!");
		}
		return this.nativeLibrary.metadataForUid(documentUid);
	}

	/**
	 * The list of UIDs that have been enqueued for indexing.
	 *
	 * @return A list of UIDs of all documents that were enqueued.
	 */
	@NonNull
	public List<String> getQueuedUids() {
		return this.nativeLibrary.queuedUids();
	}

	/**
	 * Indicates whether or not reversed text is saved.
	 *
	 * @return {@code true} if reversed text is saved, otherwise {@code false}.
	 */
	public boolean getSaveReversedText() {
		return this.nativeLibrary.saveReversedText();
	}

	/**
	 * Indicates whether or not the library is currently indexing.
	 *
	 * @return {@code true} if indexing is in progress for queued documents.
	 */
	public boolean isIndexing() {
		return this.nativeLibrary.isIndexing();
	}

	/**
	 * Removes the documents with the given UID(s) from the library.
	 *
	 * @param documentUids List of UIDs to remove.
	 */
	public void removeDocuments(@NonNull List<String> documentUids) {
		if (documentUids == null) {
			throw new IllegalArgumentException("UID must not be null!");
		}
		this.nativeLibrary.removeDocuments(Preconditions.toArrayList(documentUids));
	}

	/**
	 * Removes a previously added indexing observer.
	 *
	 * @param observer The indexing observer to remove.
	 */
	public void removeIndexingObserver(@NonNull IndexingObserver observer) {
		synchronized (this.observers) {
			if (observer == null) {
				throw new IllegalArgumentException("Listener must not be null!");
			}
			// An observer that was never added is ignored rather than reported as an error.
			if (this.observers.containsKey(observer)) {
				// Unregisters the wrapper created in addIndexingObserver, not the caller's
				// observer, because only the wrapper was registered natively.
				this.nativeLibrary.removeIndexingObserver(this.observers.get(observer));
				this.observers.remove(observer);
			}
		}
	}

	/**
	 * Search for a specific string in all indexed documents. This is an asynchronous operation.
	 *
	 * @param query The string to search for.
	 * @param initialOptions Search options to use, or null for the default options.
	 * @param listener A {@link LibraryListener} to be notified about search results.
	 */
	public void search(
			@NonNull String query, @Nullable SearchOptions initialOptions,
			@NonNull LibraryListener listener) {
		// Null options fall back to the builder defaults. Those search neither annotations nor
		// document text.
		if (initialOptions == null) {
			initialOptions = new SearchOptions.Builder().build();
		}
		final SearchOptions options = initialOptions;
		if (query == null) {
			throw new IllegalArgumentException("Search string must not be null.");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Result listener must not be null.");
		}

		NativeDocumentLibraryQueryResultHandler resultHandler =
				new NativeDocumentLibraryQueryResultHandler() {
					@Override
					public void previewHandler(
							@NonNull NativeDocumentLibraryQuery query,
							@NonNull ArrayList<NativeDocumentLibraryPreviewResult> previewResults) {
						// Results are grouped by document UID into sets. An entry equal to one
						// already seen is kept only once.
						final Map<String, Set<LibraryEntry>> entryMap = new HashMap<>();
						for (NativeDocumentLibraryPreviewResult result : previewResults) {
							if (!entryMap.containsKey(result.getUid())) {
								entryMap.put(result.getUid(), new HashSet<>());
							}
							LibraryEntry entry = new LibraryEntry(result.getUid(),
									(int) result.getPageIndex(), result.getRange(), result.getPreviewText(),
									result.getRangeInPreviewText());
							entryMap.get(result.getUid()).add(entry);
						}
						final String queryString = query.getSearchString();
						// The listener is called on the callback scheduler rather than on the
						// native thread that delivered the results. The map is built fully before
						// it is handed over and is not changed afterwards.
						Modules.getSchedulerProvider().createWorker().schedule(() -> {
							try {
								listener.onItemsAdded(queryString, entryMap);
							} catch (Exception e) {
								PdfLog.e(LOG_TAG, e, "Exception in onSearchPreviewsGenerated callback!");
								// Logs first and then rethrows, so a failing listener is still
								// visible even if the scheduler swallows the error.
								throw e;
							}
						});
					}

					@Override
					public void successHandler(@NonNull NativeDocumentLibraryQuery query,
						@NonNull HashMap<String, HashSet<Long>> pageIndexesPerUid) {
					    final Map<String, Set<Integer>> normalizedMap = new HashMap<>();
					    for (Map.Entry<String,HashSet<Long>> entry : pageIndexesPerUid.entrySet()){
					        Set<Integer> newSet = new HashSet<>();
					        for (Long v : entry.getValue()){
					            // Page indexes arrive from native as Long and are narrowed to int.
					            // A value above Integer.MAX_VALUE would wrap.
					            newSet.add(v.intValue());
                            }
					        normalizedMap.put(entry.getKey(),newSet);
                        }
						final String queryString = query.getSearchString();
						Modules.getSchedulerProvider().createWorker().schedule(() -> {
							try {
								listener.onPagesChanged(queryString, normalizedMap);
							} catch (Exception e) {
								PdfLog.e(LOG_TAG, e, "Exception in onSearchCompleted callback!");
								throw e;
							}
						});
					}
				};
		// The argument order must match the native query constructor exactly. Many of these
		// parameters are ints or booleans next to each other, so a swap would still compile.
		NativeDocumentLibraryQuery q = new NativeDocumentLibraryQuery(query, options.isSearchAnnotations(),
				options.isSearchDocumentText(), options.isMatchCase(), options.isMatchWholeWord(), options.getMaxResults(),
				options.getPreviewLength(), options.getMaxPageCount(), options.getMaxPreviewCount(),
				options.isIncludeHighlights(), options.getPreviewRange());
		this.nativeLibrary.query(q, resultHandler);
	}

	/**
	 * Sets whether or not reversed text should be saved.
	 *
	 * @param saveReversedText Pass {@code true} to enable, otherwise {@code false}
	 */
	public void setSaveReversedText(boolean saveReversedText) {
		this.nativeLibrary.setSaveReversedText(saveReversedText);
	}

	/**
	 * Returns the number of previously indexed documents in the library.
	 *
	 * @return The number of UIDs of documents that have been indexed.
	 */
	public int getIndexedUidCount() {
		return this.nativeLibrary.indexedUidCount();
	}

	/**
	 * Cancels all preview text operations of the library.
	 */
	public void cancelPreviewTextOperations() {
		this.nativeLibrary.cancelAllPreviewTextOperations();
	}

}
