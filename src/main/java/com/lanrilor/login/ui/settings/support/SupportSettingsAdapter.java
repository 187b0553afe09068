/*
 * Feeds a two-row list of support contacts, phone and email, into a RecyclerView. On construction
 * it creates a presenter, registers itself as that presenter's view, and takes the currently
 * stored contact details. When the presenter reports a change, it reloads the details and rebinds
 * both rows. Each row shows an icon plus either the contact value or a placeholder string when the
 * value is missing or empty. Row clicks are not handled here but passed to the listener supplied
 * by the caller.
 */
package com.lanrilor.login.ui.settings.support;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.core.R;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;

class SupportSettingsAdapter extends RecyclerView.Adapter<SupportSettingsAdapter.SupportSettingsViewHolder> implements SupportSettingsView {

	private final SupportSettingsPresenter presenter;
	private ServerIdentity supportInfo;
	private final View.OnClickListener clickListener;

	SupportSettingsAdapter(@NonNull Context context, @Nullable View.OnClickListener clickListener) {
		presenter = new SupportSettingsPresenterImpl(context);
		presenter.attachView(this);
		// Only getSettings is read here, so supportInfo may be null if nothing is stored, and the
		// bind methods then show their placeholders.
		supportInfo = presenter.getSettings();
		this.clickListener = clickListener;
	}


	private void bindEmailRow(@NonNull SupportSettingsViewHolder holder) {

		holder.icon.setImageResource(R.drawable.awsdk_ic_email_inactive);
		if (supportInfo == null || TextUtils.isEmpty(supportInfo.supportEmail)) {
			holder.text.setText(R.string.awsdk_no_email_setting);
		} else {
			holder.text.setText(supportInfo.supportEmail);
		}
	}

	private void bindPhoneRow(@NonNull SupportSettingsViewHolder holder) {
		holder.icon.setImageResource(R.drawable.awsdk_ic_phone);
		// An empty phone number shows a placeholder text.
		if (supportInfo == null || TextUtils.isEmpty(supportInfo.supportPhone)) {
			holder.text.setText(R.string.awsdk_no_phone_detail);
		} else {
			holder.text.setText(supportInfo.supportPhone);
		}
	}

	@Override
	public void onSupportInfoChanged(@NonNull ServerIdentity settings) {
		// The argument is not used; the details are re-read from the presenter, and
		// notifyDataSetChanged then rebinds both rows.
		supportInfo = presenter.getSettings();
		notifyDataSetChanged();
	}

	static class SupportSettingsViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView text;

		SupportSettingsViewHolder(@NonNull View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.support_setting_icon);
			text = (TextView) itemView.findViewById(R.id.support_setting_text);
		}

	}

	@Override
	public int getItemCount() {
		// Fixed at two rows; positions map to SupportSettingsBottomSheet.ITEM_PHONE (0) and
		// ITEM_EMAIL (1), and any other position would bind nothing.
		return 2;
	}

	@Override
	public void onBindViewHolder(SupportSettingsViewHolder holder, int position) {
		if (position == SupportSettingsBottomSheet.ITEM_PHONE) {
			bindPhoneRow(holder);
		} else if (position == SupportSettingsBottomSheet.ITEM_EMAIL) {
			bindEmailRow(holder);
		}
	}

	@Override
	public SupportSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.awsdk_helpdesk_row, parent, false);
		// All rows share one listener, which has to work out the clicked row from the view itself,
		// as the bottom sheet does with the layout position.
		view.setOnClickListener(clickListener);
		SupportSettingsViewHolder holder = new SupportSettingsViewHolder(view);
		return holder;
	}


}
