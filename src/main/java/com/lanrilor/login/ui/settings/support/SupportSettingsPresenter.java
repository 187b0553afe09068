/*
 * Contract the help desk adapter uses to read the stored support identity, which may be null, and
 * to attach itself for updates.
 */
package com.lanrilor.login.ui.settings.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;

interface SupportSettingsPresenter {

	@Nullable
	ServerIdentity getSettings();

	void attachView(@NonNull SupportSettingsView view);
}
