/*
 * Wraps a response body stream with its MIME type and charset, so a WebRequest handler can answer
 * a page request, and toWebResourceResponse turns it into the WebView's WebResourceResponse. The
 * data-provider constructors adapt the provider into a stream, and every constructor ends in the
 * four-argument one, which checks the arguments.
 */
package com.pspdfkit.document.html;

import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;

import com.pspdfkit.document.providers.DocumentDataProvider;
import com.pspdfkit.internal.DataProviderInputStream;
import com.pspdfkit.internal.Preconditions;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A handled response of the {@link WebRequest}.
 */
public final class WebResponse {

	@NonNull
	private final InputStream inputStream;

	@NonNull
	private final String mimeType;

	@NonNull
	private final String charset;

	public WebResponse(@NonNull InputStream inputStream, @NonNull String mimeType) {
		// The charset defaults to UTF-8 when none is given.
		this(inputStream, mimeType, StandardCharsets.UTF_8.name());
	}

	public WebResponse(@NonNull DocumentDataProvider dataProvider, @NonNull String mimeType) {
		this(dataProvider, mimeType, StandardCharsets.UTF_8.name());
	}

	public WebResponse(@NonNull DocumentDataProvider dataProvider, @NonNull String mimeType, @NonNull String charset) {
		this(new DataProviderInputStream(dataProvider), mimeType, charset);
	}

	public WebResponse(@NonNull InputStream inputStream, @NonNull String mimeType, @NonNull String charset) {
		Preconditions.requireArgumentNotNull(inputStream, "inputStream");
		// The arguments are checked before any field is set.
		Preconditions.requireArgumentNotEmpty(mimeType, "mimeType");
		Preconditions.requireArgumentNotEmpty(charset, "charset");
		this.inputStream = inputStream;
		this.mimeType = mimeType;
		this.charset = charset;
	}

	/**
	 * @return A response with an empty byte stream.
	 */
	@NonNull
	public static WebResponse empty() {
		// Because read always returns -1, the stream ends at once, so the body has zero bytes
		// under the generic binary MIME type.
		return new WebResponse(new EmptyInputStream(), "application/octet-stream");
	}

	@NonNull
	WebResourceResponse toWebResourceResponse() {
		return new WebResourceResponse(mimeType, charset, inputStream);
	}

	private static final class EmptyInputStream extends InputStream {
		@Override
		public int read() {
			return -1;
		}
	}
}
