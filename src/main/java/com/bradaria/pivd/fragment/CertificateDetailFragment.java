/*
 * Shows a certificate's details as a titled list. newInstance stores the Credentials under an
 * argument key, onCreate turns them into label/value pairs with buildDetailList, and onCreateView
 * hands those pairs to the inner adapter. The adapter renders each row as a title and a body,
 * formatting the expiration row through CertificateExpiration. Empty fields are left out, so the
 * list holds zero to six rows.
 */
package com.bradaria.pivd.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.pivd.CertificateExpiration;
import com.bradaria.pivd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show the certificate details.
 */
public class CertificateDetailFragment extends Fragment
{
    private static final String TAG = "CertDetailFrag";

    /**
     * Built once in onCreate and shared with the adapter; it is null when no metadata was
     * supplied.
     */
    private List<Pair<String, String>> pairs;

    private List<Pair<String, String>> buildDetailList(Credentials metaData) {
        // Null input yields null rather than an empty list; the adapter counts that as zero rows.
        if (metaData == null) {
            return null;
        }

        final String issuerName = metaData.issuer;
        final String subjName = metaData.name;
        final long expiration = metaData.expiry;
        final String eku = metaData.enhancedKeyUsage;
        final String ku = metaData.keyUsage;
        final String san = metaData.subjectAlternativeNames;
        List<Pair<String, String>> list = new ArrayList<>();

        // Rows appear in a fixed order: subject, issuer, expiration, enhanced key usage, key
        // usage, alternative names. Each row is added only when its value is non-empty.
        if (!TextUtils.isEmpty(subjName)) {
            list.add(new Pair<String, String>(getString(R.string.cert_subject), subjName));
        }

        if (!TextUtils.isEmpty(issuerName))
        {
            list.add(new Pair<String, String>(getString(R.string.cert_issuer), issuerName));
        }

        // An expiry of 0 counts as absent. Otherwise the long is stored as decimal text, e.g.
        // 12345 becomes "12345", and is parsed back when the row is bound.
        if(expiration != 0)
        {
            list.add(new Pair<String, String>(getString(R.string.cert_expiration), expiration + ""));
        }

        if (!TextUtils.isEmpty(eku))
        {
            list.add(new Pair<String, String>(getString(R.string.cert_eku), eku));
        }

        if (!TextUtils.isEmpty(ku))
        {
            list.add(new Pair<String, String>(getString(R.string.cert_ku), ku));
        }

        if (!TextUtils.isEmpty(san))
        {
            list.add(new Pair<String, String>(getString(R.string.cert_san), san));
        }

        return list;
    }

    public static CertificateDetailFragment newInstance(@NonNull Credentials metaData)
    {
        CertificateDetailFragment fragment = new CertificateDetailFragment();

        Bundle args = new Bundle(1);
        // This key must match the one onCreate reads back.
        args.putParcelable("certMetaData", metaData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, which holds when the fragment comes from newInstance.
        Credentials metaData = getArguments().getParcelable("certMetaData");
        pairs = buildDetailList(metaData);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.recycler_list_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new CertificateDetailAdapter(pairs));
        return view;
    }

    /**
     * Inner rather than static so it can use the fragment's getString and getContext.
     */
    class CertificateDetailAdapter extends RecyclerView.Adapter<CertificateDetailAdapter.CertificateViewHolder>
    {
        private List<Pair<String, String>> pairs;
        class CertificateViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView titleView;
            private final TextView bodyView;

            CertificateViewHolder(View v)
            {
                super(v);
                titleView = (TextView) v.findViewById(R.id.tvTitle);
                bodyView = (TextView) v.findViewById(R.id.tvBody);
            }
        }

        CertificateDetailAdapter(final List<Pair<String, String>> pairs)
        {
            this.pairs = pairs;
        }

        @Override
        public int getItemCount()
        {
            // A null list from buildDetailList gives an empty view instead of a crash.
            return pairs != null ? pairs.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull final CertificateViewHolder holder, int position)
        {
            holder.titleView.setText(pairs.get(position).first);
            // The expiration row is found by comparing its title with the localized label, since
            // the pairs carry no type. Its body must therefore parse as a long.
            if(pairs.get(position).first.equals(getString(R.string.cert_expiration))) {
                CertificateExpiration.setExpirationText(getContext(),holder.bodyView, Long.parseLong(pairs.get(position).second));
            }
            else{
                holder.bodyView.setText(pairs.get(position).second);
            }

        }

        @Override
        @NonNull
        public CertificateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Each row inflates certificate_grid_item, which must contain tvTitle and tvBody for
            // the holder lookups.
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.certificate_grid_item, parent, false);
            return new CertificateViewHolder(mView);
        }
    }

}
