/*
 * Presenter that keeps support contact details in the SDK data model. Attaching a view first
 * pushes the stored identity to it. It then asks the server for fresh details with request id 0,
 * using the stored server URL and this device's uid. A result is saved before the view is told,
 * while an error is only logged and leaves the view on the stored data.
 */
package com.lanrilor.login.ui.settings.support;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;
import com.lanrilor.util.LanriLorLog;

class SupportSettingsPresenterImpl implements SupportSettingsPresenter, SdkContextOperations.ResultCallback {
	private final SdkContextOperations sdkHelper;
	private final SDKDataModel dataModel;

	private final Context context;
	private SupportSettingsView view;

	SupportSettingsPresenterImpl(@NonNull Context context) {
		this.sdkHelper = new SdkContextOperations();
		this.dataModel = new SDKDataModelImpl();
		this.context = context;
	}

	@Override
	public void onError(LanriLorSDKException e) {
		LanriLorLog.error("failed to update the support setting", e);
	}

	@Nullable
	@Override
	public ServerIdentity getSettings() {
		return dataModel.getServerIdentity();
	}

	@Override
	public void attachView(SupportSettingsView view) {
		this.view = view;
		view.onSupportInfoChanged(getSettings());
		sdkHelper.sendSupportSettings(0, context, dataModel.getServerUrl(), LanriLorDevice.getAwDeviceUid(context), this);
	}

	@Override
	public void onResult(int requestId, Object result) {
		// The cast assumes the request delivers a ServerIdentity.
		ServerIdentity identity = (ServerIdentity) result;
		// Saved first, so a view that reads getSettings during the callback sees the new value.
		dataModel.setServerIdentity(identity);
		view.onSupportInfoChanged(identity);
	}
}
