package com.pspdfkit.document.html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface for custom HTML request handlers.
 */
public interface HtmlRequestHandler {

	/**
	 * Handle a web request from the loaded HTML page. Return a {@link WebResponse}
	 * to override behavior of the request or return null to apply default behavior.
	 *
	 * @param webRequest The current WebRequest of the already loaded HTML page.
	 * @return The custom WebResponse for the current {@link WebRequest} or null to follow app defaults.
	 */
	@Nullable
	WebResponse handleRequest(@NonNull WebRequest webRequest);

}
