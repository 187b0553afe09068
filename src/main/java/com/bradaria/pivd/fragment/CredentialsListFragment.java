/*
 * Shows the stored credentials from the credentials content provider in a list and reports a
 * tapped row to the host activity. onActivityCreated starts a CursorLoader; onLoadFinished hands
 * its cursor to the adapter, and onLoaderReset clears it. Binding a row shows the CN part of
 * column 1, the expiry from column 3 and the type from column 8. Binding also raises at most one
 * expiration alert and tracks the earliest valid expiry, both in static fields; onPause uses that
 * expiry to reschedule the reminder. Pulling to refresh starts the fetch activity, and its result
 * is imported in onActivityResult.
 */
package com.bradaria.pivd.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.yubikey.YubikeyCertManager;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.credentialsframework.provider.CredentialsProvider;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.CertificateExpiration;
import com.bradaria.pivd.R;
import credentials.database.CredentialsMapper;

import java.lang.ref.WeakReference;

/**
 * Fragment containing list of Credentials using
 * {@link androidx.recyclerview.widget.RecyclerView}
 */
@SuppressWarnings("ConstantConditions")
public class CredentialsListFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "CredentialsList";
	/**
	 * Ties the startActivityForResult call in launchAddCredential to the matching branch in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE = 1060;
	/**
	 * Static, so once any instance shows the alert, no row shows it again and onPause stops
	 * rescheduling reminders while the class stays loaded.
	 */
	private static boolean expirationAlertShown = false;
	/**
	 * Zero means no valid expiry seen yet; otherwise it holds the smallest expiry of any VALID row
	 * bound since the last cursor swap, shared by all instances.
	 */
	private static long earliestExpiry = 0;
	/**
	 * Set in onAttach to the host context, which must implement CredentialSelectionListener.
	 */
	private WeakReference<CredentialSelectionListener> listenerRef;
	private CredentialsAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Runs from the swipe-refresh listener. The spinner is cleared at once because the refresh
	 * only starts the fetch activity; imported data arrives later through onActivityResult.
	 */
	private void launchAddCredential() {
		// Launch the fetch activity
		Intent intent = YubikeyCertManager.createFetchIntent(getContext());
		startActivityForResult(intent, REQUEST_CODE);
		mSwipeRefreshLayout.setRefreshing(false);
	}

	public static CredentialsListFragment newInstance() {
		return new CredentialsListFragment();
	}

	/**
	 * Notify the listener of the selected {@link Credentials}.
	 */
	private void openCredential(Credentials credentials) {
		// Forwards the row mapped in handleItemClick to the host captured in onAttach.
		listenerRef.get().onCredentialSelected(credentials);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// swapCursor also resets earliestExpiry to zero, so the minimum is rebuilt as rows of the
		// new cursor are bound.
		adapter.swapCursor(data);
	}

	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
		Uri uri = new Uri.Builder().scheme("content")
				.authority(CredentialsProvider.getAuthority())
				.path(CredentialsProvider.credPath).build();
		return new androidx.loader.content.CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with no args; this fragment is the callback, so onCreateLoader creates the loader and
		// onLoadFinished and onLoaderReset feed the adapter.
		androidx.loader.app.LoaderManager.getInstance(getActivity()).initLoader(0, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not examined; any result for this request passes its intent data to
		// importCertificates as received.
		if (requestCode == REQUEST_CODE) {
			YubikeyCertManager.importCertificates(getContext().getApplicationContext(), data);
		}
	}

	@Override
	public void onAttach(Context context) {
		// The cast throws ClassCastException if the host does not implement
		// CredentialSelectionListener.
		listenerRef = new WeakReference<>((CredentialSelectionListener) context);
		super.onAttach(context);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler_list_fragment, container, false);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		adapter = new CredentialsAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
		// Pull-to-refresh works only when getProviderEnrolled returns 6; for any other value the
		// gesture is disabled while the list still shows.
		mSwipeRefreshLayout.setEnabled(AppUtil.getInstance(getContext()).getProviderEnrolled() == 6);
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		mSwipeRefreshLayout.setOnRefreshListener(() -> launchAddCredential());
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling first leaves only one pending reminder, built from the earliest valid expiry
		// bound so far. The value is zero when no VALID row has been bound since the last swap.
		if (!expirationAlertShown) {
			CertificateExpiration.cancelExpirationReminder(this.getContext());
			CertificateExpiration.scheduleExpirationReminder(this.getContext(), earliestExpiry);
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Reads rows by adapter position from the current cursor; a null cursor gives zero items.
	 */
	class CredentialsAdapter extends RecyclerView.Adapter<CredentialsAdapter.CredentialViewHolder> {
		private final LayoutInflater inflater;
		private Cursor cursor = null;
		private Context context;

		CredentialsAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getItemCount() {
			if (cursor != null) {
				return cursor.getCount();
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(@NonNull CredentialViewHolder holder, int position) {
			if (cursor != null) {
				if (cursor.moveToPosition(position)) {
					// Takes the first comma-separated part containing "CN=" and keeps the text
					// after its first '='. For example, "OU=Staff, CN=Test User" splits into
					// "OU=Staff" and " CN=Test User", which gives "Test User". If there is no CN
					// part or the value is empty, the unknown string is shown.
					String certificate = cursor.getString(1);
					String certIden = "";
					String[] certSubjects = certificate.split(",");
					for (String certSubject : certSubjects) {
						if (certSubject.contains("CN=")) {
							certIden = certSubject.substring(certSubject.indexOf('=') + 1);
							break;
						}
					}

					if (TextUtils.isEmpty(certIden)) {
						certIden = context.getString(R.string.unknown);
					}

					holder.nameView.setText(certIden);
					long expirationLicenseDate = cursor.getLong(3);
					CertificateExpiration.ExpirationState state = CertificateExpiration.getExpirationState(expirationLicenseDate);
					// Any state other than VALID raises the alert once and sets the static flag,
					// which suppresses further alerts and the reminder rescheduling in onPause.
					if (state != CertificateExpiration.ExpirationState.VALID && !expirationAlertShown) {
						CertificateExpiration.showExpirationAlert(context);
						expirationAlertShown = true;
					}
					// Keeps the minimum over bound VALID rows. If rows expiring at 500 and then
					// 300 are bound, zero first becomes 500 and then 300. Rows that RecyclerView
					// has not bound yet are not counted.
					if (CertificateExpiration.getExpirationState(expirationLicenseDate) == CertificateExpiration.ExpirationState.VALID) {
						if ((expirationLicenseDate < earliestExpiry) || (earliestExpiry == 0)) {
							earliestExpiry = expirationLicenseDate;
						}
					}
					CertificateExpiration.setExpirationText(context, holder.expiryView, expirationLicenseDate);
					// Column 8 holds the certificate type text.
					holder.certTypeView.setText(cursor.getString(8));
				} else {
					LanriLorLog.debug(TAG, "onBindViewHolder: No data at position.");
				}
			} else {
				LanriLorLog.debug(TAG, "onBindViewHolder: Cursor is null.");
			}
		}

		@NonNull
		@Override
		public CredentialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View root = inflater.inflate(R.layout.credential_grid_item, parent, false);
			return new CredentialViewHolder(root);
		}

		/**
		 * Resetting earliestExpiry stops a minimum from the old rows carrying over. The previous
		 * cursor is not closed here.
		 */
		public void swapCursor(Cursor cursor) {
			this.cursor = cursor;
			earliestExpiry = 0;
			notifyDataSetChanged();
		}

		class CredentialViewHolder extends RecyclerView.ViewHolder {
			private final TextView nameView;
			private final TextView expiryView;
			private final TextView certTypeView;

			CredentialViewHolder(View itemView) {
				super(itemView);
				nameView = itemView.findViewById(R.id.tvCredentialsName);
				expiryView = itemView.findViewById(R.id.tvExpiry);
				certTypeView = itemView.findViewById(R.id.tvCertType);
				itemView.setOnClickListener(this::handleItemClick);
			}

			private void handleItemClick(View view) {
				// getAdapterPosition returns NO_POSITION (-1) while the layout is changing;
				// moveToPosition then returns false and the click is ignored.
				if (cursor != null && cursor.moveToPosition(getAdapterPosition())) {
					// The mapper reads the row the cursor was just moved to.
					openCredential(CredentialsMapper.cursorToCredentials(cursor));
				}
			}
		}
	}

	/**
	 * Callback interface triggered when a credential is selected by the user.
	 */
	public interface CredentialSelectionListener {
		/**
		 * Any activity implementing this interface will have its method called when a
		 * credential is selected.
		 *
		 * @param credentials The credential that was selected.
		 */
		void onCredentialSelected(Credentials credentials);
	}
}
