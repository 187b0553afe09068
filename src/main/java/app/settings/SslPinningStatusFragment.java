/*
 * Lists the SSL pinning check result for each host. onAttach keeps the host context as a weakly
 * held listener if it implements OnStatusLoadedListener. onActivityCreated installs a
 * StatusAdapter and starts the loader. onCreateLoader builds an SSLPinningConnectivityLoader and
 * forces a load. onLoadFinished stamps the load time, replaces the adapter's rows and notifies the
 * listener. reload clears the rows and restarts the same loader. Each callback casts
 * getListAdapter to StatusAdapter, so it depends on the adapter having been set in
 * onActivityCreated.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lanrilor.certpinning.SSLPinningConnectivityLoader;
import com.lanrilor.certpinning.SSLPinningStatus;
import com.lanrilor.core.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A fragment that displays a list of SSL Pinning Statuses.
 */
public class SslPinningStatusFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SSLPinningStatus>> {

    /**
     * The single loader id, shared by initLoader and restartLoader, so a reload replaces the same
     * loader.
     */
    private static final int LOADER_ID = 0;
    /**
     * Formats only the time of day, in the long style.
     */
    private final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.LONG);
    /**
     * Begins empty, so get() returns null and notification is skipped when the host does not
     * implement the interface.
     */
    private WeakReference<OnStatusLoadedListener> listener = new WeakReference<>(null);
    /**
     * Written once per load and read by bindStatus for every row, so all rows show the same load
     * time.
     */
    private String loadDateText;

    /**
     * Overridable source of the load timestamp; onLoadFinished calls it once per finished load.
     */
    @NonNull
    protected Date currentDate() {
        return new Date();
    }

    @Override
    public void onLoadFinished(Loader<List<SSLPinningStatus>> loader, List<SSLPinningStatus> status) {
        // Formatted before rows are added, so rows bound after addAll already see the new time.
        loadDateText = dateFormat.format(currentDate());
        StatusAdapter adapter = (StatusAdapter) getListAdapter();
        adapter.clear();
        // Clearing first means each load replaces the rows instead of appending to them.
        adapter.addAll(status.toArray(new SSLPinningStatus[status.size()]));
        OnStatusLoadedListener statusLoadedListener = this.listener.get();
        if (statusLoadedListener != null) {
            // The listener gets a read-only view over the loader's list, not a copy.
            statusLoadedListener.onStatusLoaded(this, Collections.unmodifiableList(status));
        }
    }

    /**
     * Rows are cleared, but loadDateText keeps the last load time.
     */
    @Override
    public void onLoaderReset(Loader<List<SSLPinningStatus>> loader) {
        ((StatusAdapter) getListAdapter()).clear();

    }

    /**
     * Clears the rows at once so stale results disappear; restartLoader discards the current
     * loader and calls onCreateLoader again.
     */
    public void reload() {
        ((StatusAdapter) getListAdapter()).clear();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<SSLPinningStatus>> onCreateLoader(int id, Bundle args) {
        // The application context is used so the loader does not hold the activity.
        Loader<List<SSLPinningStatus>> pinningStatusLoader = new SSLPinningConnectivityLoader(getActivity().getApplicationContext());
        // Starts the load right away, as soon as the loader is created.
        pinningStatusLoader.forceLoad();
        return pinningStatusLoader;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before initLoader, because the loader callbacks cast the list adapter to
        // StatusAdapter.
        setListAdapter(new StatusAdapter(getContext()));
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a context that implements the interface replaces the empty reference.
        if (context instanceof OnStatusLoadedListener) {
            listener = new WeakReference<>((OnStatusLoadedListener) context);
        }
    }

    /**
     * Notified when the list of statuses is loaded.
     */
    public interface OnStatusLoadedListener {
        void onStatusLoaded(@NonNull SslPinningStatusFragment fragment, @NonNull List<SSLPinningStatus> statusList);
    }

    /**
     * Inner, not static, because it uses the fragment's resources, activity and loadDateText.
     */
    class StatusAdapter extends ArrayAdapter<SSLPinningStatus> {

        StatusAdapter(@NonNull Context context) {
            // getView inflates rows itself, so this layout id is only what the superclass records.
            super(context, R.layout.awsdk_ssl_pinning_status_item);
        }

        private void bindStatus(SSLPinningStatus status, StatusViewHolder holder) {
            Resources resources = getResources();

            // Each recognised host type chooses a header string with the host name inserted.
            if (status.hostType == SSLPinningStatus.HostType.AUTO_DISCOVERY) {
                holder.headerText.setText(resources.getString(R.string.awsdk_trust_service, status.host));
            } else if (status.hostType == SSLPinningStatus.HostType.DEVICE_SERVICES) {
                holder.headerText.setText(resources.getString(R.string.awsdk_device_services, status.host));
            }

            // Shows the time of the load, so scrolling a row back into view keeps the shown
            // time.
            String statusText = resources.getString(R.string.awsdk_last_update_attempt_on, loadDateText);
            holder.statusText.setText(statusText);

            int connStatusRes;
            int connColorRes;
            int pinStatusRes;
            int pinColorRes;

            // The first part of the name means the host was reached; the suffix gives the pin
            // result. VALID shows green success, INVALID shows red failure and NA shows not
            // applicable in the secondary colour. Any other value marks both columns as a red
            // failure.
            switch (status.reachability) {
                case REACHABLE_VALID:
                    connColorRes = R.color.awsdk_green500;
                    connStatusRes = R.string.awsdk_success;
                    pinColorRes = R.color.awsdk_green500;
                    pinStatusRes = R.string.awsdk_success;
                    break;
                case REACHABLE_INVALID:
                    connColorRes = R.color.awsdk_green500;
                    connStatusRes = R.string.awsdk_success;
                    pinColorRes = R.color.awsdk_red500;
                    pinStatusRes = R.string.awsdk_failure;
                    break;
                case REACHABLE_NA:
                    connColorRes = R.color.awsdk_green500;
                    connStatusRes = R.string.awsdk_success;
                    pinColorRes = R.color.textSecondary;
                    pinStatusRes = R.string.awsdk_not_applicable;
                    break;
                default:
                    connColorRes = R.color.awsdk_red500;
                    connStatusRes = R.string.awsdk_failure;
                    pinColorRes = R.color.awsdk_red500;
                    pinStatusRes = R.string.awsdk_failure;
                    break;
            }

            holder.connectionText.setText(connStatusRes);
            holder.connectionText.setTextColor(resources.getColor(connColorRes));
            holder.pinValidationText.setText(pinStatusRes);
            holder.pinValidationText.setTextColor(resources.getColor(pinColorRes));
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            StatusViewHolder holder;
            // New rows inflate the layout and cache their four TextViews in the view's tag.
            // Recycled rows reuse that holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.awsdk_ssl_pinning_status_item, null);
                TextView headerText = (TextView) convertView.findViewById(R.id.header_text);
                TextView statusText = (TextView) convertView.findViewById(R.id.status_text);
                TextView connStatus = (TextView) convertView.findViewById(R.id.conn_to_host_text);
                TextView pinStatus = (TextView) convertView.findViewById(R.id.pin_validation_text);
                holder = new StatusViewHolder(headerText, statusText, connStatus, pinStatus);
                convertView.setTag(holder);
            } else {
                holder = (StatusViewHolder) convertView.getTag();
            }

            SSLPinningStatus status = this.getItem(position);
            bindStatus(status, holder);
            return convertView;
        }
    }

    /**
     * Holds a row's TextViews so that rebinding a recycled row needs no further lookups.
     */
    static class StatusViewHolder {
        final TextView headerText;
        final TextView statusText;
        final TextView connectionText;
        final TextView pinValidationText;

        public StatusViewHolder(TextView headerText, TextView statusText, TextView connectionText, TextView pinValidationText) {
            this.headerText = headerText;
            this.statusText = statusText;
            this.connectionText = connectionText;
            this.pinValidationText = pinValidationText;
        }
    }
}
