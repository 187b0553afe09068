/*
 * Binds a list of title/description string pairs to rows of a RecyclerView, one row per pair in
 * list order. The list is kept as given, so changes the caller makes to it appear at the next
 * bind. Every inflated row gets the same click listener, so that listener has to work out which
 * row was clicked from the view itself, for example by its layout position.
 */
package com.lanrilor.login.ui.settings.account;

import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.core.R;

import java.util.List;

class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder>
{

    private final View.OnClickListener clickListener;

    /**
     * Caches the two text views of a row so binding does not look them up each time.
     */
    static class AccountViewHolder extends RecyclerView.ViewHolder
    {

        TextView titleView;
        TextView descriptionView;

        AccountViewHolder( @NonNull View itemView )
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.awsdk_account_settings_title);
            descriptionView = (TextView) itemView.findViewById(R.id.awsdk_account_settings_desc);
        }
    }


    private final List<Pair<String, String>> items;


    /**
     * clickListener may be null, and then rows get no click handler.
     */
    AccountAdapter( @NonNull  List<Pair<String, String>> items, @Nullable View.OnClickListener clickListener )
    {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder( AccountViewHolder holder, int position )
    {
        Pair<String, String> item = items.get(position);
        // Views are shown for non-empty text and hidden otherwise, so a recycled row does not keep
        // text from an earlier item.
        if (!TextUtils.isEmpty(item.first))
        {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(item.first);
        }
        else
        {
            holder.titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(item.second))
        {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(item.second);
        }
        else
        {
            holder.descriptionView.setVisibility(View.GONE);
        }
    }


    @Override
    public AccountViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.awsdk_account_settings_row, parent, false);
        // The listener is set once when the row is created rather than on bind, so a recycled row
        // keeps it while it shows another item.
        item.setOnClickListener(clickListener);
        return new AccountViewHolder(item);
    }
}
