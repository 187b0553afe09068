/*
 * Stand-in for the Tactivo reader toolkit's callback interface (outside SDK, not served by any
 * registry): the toolkit reports through it whether its manager service came up.
 */
package com.galnevan.android.mtk.api;

public interface PBInitializedCallback {

	void initialized();

	void uninitialized();

	void initializationFailed();
}
