/*
 * Shows a bottom-sheet dialog with the help desk title, a list of support contacts and an
 * upload-logs button. The content is built in onCreateDialog, with the sheet itself as click
 * listener for every list row, and onResume then narrows the window on one tablet class. A row
 * click reads the current server identity and builds a dial or email intent for the phone or email
 * row. The intent is started only if some activity can handle it, and the sheet closes afterwards.
 */
package com.lanrilor.login.ui.settings.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.core.R;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;
import com.lanrilor.simplifiedenrollment.views.AWPreferenceProgressButton;
import com.lanrilor.util.DeviceUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

public class SupportSettingsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

	static final int ITEM_PHONE = 0;
	static final int ITEM_EMAIL = 1;

	private static final String TAG = "SupportSettingsBottomSh";
	private RecyclerView list;

	private View createContentView() {
		// Inflated with no parent because the view is handed to Dialog.setContentView rather than
		// attached to a container.
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.awsdk_helpdesk_bottomsheet, null);
		list = (RecyclerView) contentView.findViewById(R.id.support_settings_list);
		list.setAdapter(new SupportSettingsAdapter(getContext(), this));
		list.setLayoutManager(new LinearLayoutManager(getContext()));

		TextView tv = (TextView) contentView.findViewById(R.id.helpdesk_title);
		tv.setText(R.string.awsdk_helpdesk);

		AWPreferenceProgressButton uploadLogs = (AWPreferenceProgressButton) contentView.findViewById(R.id.upload_logs_btn);
		uploadLogs.setOnClickListener((v) -> {
			final AWPreferenceProgressButton button = (AWPreferenceProgressButton) v;
			button.setProgressing(true);
			new Handler().postDelayed(() -> {
				button.setProgressing(false);
				Snackbar.make(contentView, R.string.awsdk_logs_uploaded, Snackbar.LENGTH_LONG).show();
			}, 2000);
		});

		return contentView;
	}

	private void adjustDialogWidth() {
		if (DeviceUtil.getDeviceType(getContext()).equals(DeviceUtil.DeviceType.TABLET9)) {
			final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Width is the smaller of the screen width and 328 dp in pixels: at density 2.0 the
			// cap is 656 px, so a 1536 px screen gets 656 while a 600 px one keeps 600. Height
			// fills the window.
			int maxDesiredWidth = (int) Math.ceil(328 * metrics.density);
			int realDisplayWidth = metrics.widthPixels;
			int useWidth = realDisplayWidth < maxDesiredWidth ? realDisplayWidth : maxDesiredWidth;
			int useHeight = ViewGroup.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setLayout(useWidth, useHeight);
		}
	}

	@Override
	public void onClick(View v) {
		// The layout position matches ITEM_PHONE or ITEM_EMAIL because the adapter binds rows in
		// that order.
		int clickedItem = list.getChildLayoutPosition(v);
		// Contact data is read fresh from the SDK data model here, not taken from the adapter's
		// copy.
		ServerIdentity serverIdentity = new SDKDataModelImpl().getServerIdentity();

		Context ctx = v.getContext();

		Intent intent;
		// An empty phone number makes the row do nothing.
		if (clickedItem == ITEM_PHONE && !TextUtils.isEmpty(serverIdentity.supportPhone)) {
			intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + serverIdentity.supportPhone));
			// When no app can handle the intent, the click returns without starting anything and
			// the sheet stays open.
			if (intent.resolveActivity(ctx.getPackageManager()) == null) {
				return;
			}
		} else if (clickedItem == ITEM_EMAIL && !TextUtils.isEmpty(serverIdentity.supportEmail)) {
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + serverIdentity.supportEmail));
			intent.putExtra(Intent.EXTRA_EMAIL, serverIdentity.supportEmail);

			// For a package named a.b the subject becomes "a.b: " followed by the report-issue
			// string.
			String subject = ctx.getPackageName() + ": " + ctx.getString(R.string.awsd_report_issue);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (intent.resolveActivity(ctx.getPackageManager()) == null) {
				return;
			}
		} else {
			return;
		}
		ctx.startActivity(intent);
		// Dismissed only after an intent was started; every other path returns early and leaves
		// the sheet showing.
		dismiss();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog bottomSheet = super.onCreateDialog(savedInstanceState);
		bottomSheet.setContentView(createContentView());
		return bottomSheet;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Run here, and again on each resume, because by now getDialog() returns the dialog built
		// in onCreateDialog, so its window can be resized.
		adjustDialogWidth();
	}
}
