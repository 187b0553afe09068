/*
 * Callback through which the presenter reports stored or freshly loaded support details.
 */
package com.lanrilor.login.ui.settings.support;

import androidx.annotation.NonNull;

import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;

interface SupportSettingsView {

	void onSupportInfoChanged(@NonNull ServerIdentity settings);
}
