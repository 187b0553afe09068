/*
 * Forwards every page load progress value that a WebView reports through its chrome client to one
 * listener, which is fixed at construction.
 */
package com.pspdfkit.document.html;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Passes the WebView's page load progress on to a PageLoadProgress listener.
 */
class ProgressWebChromeClient extends WebChromeClient {

	@NonNull
	private final PageLoadProgress.ProgressListener progressListener;

	ProgressWebChromeClient(@NonNull PageLoadProgress.ProgressListener listener) {
		this.progressListener = listener;
	}

	@Override
	public void onProgressChanged(@NonNull WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// The WebView's progress value, from 0 to 100, is passed on unchanged.
		progressListener.onProgress(newProgress);
	}
}
