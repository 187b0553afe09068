package com.lanrilor.login.ui.settings.model;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.views.SdkHeaderView;
import com.lanrilor.util.ObjectUtils;

/**
 * A settings row model that can be sent in a Parcel; it inflates its own view and forwards clicks
 * to a listener.
 */
public class CustomHeader implements Parcelable, View.OnClickListener {

    /**
     * Used to make instances from a Parcel.
     */
    public static final Parcelable.Creator<CustomHeader> CREATOR =
            new Parcelable.Creator<CustomHeader>() {
                @Override
                public CustomHeader createFromParcel(Parcel in) {
                    return new CustomHeader(in);
                }

                @Override
                public CustomHeader[] newArray(int size) {
                    return new CustomHeader[size];
                }
            };

    /**
     * The resource id of the header title. When non-zero it takes precedence over the
     * {@link #title} value.
     */
    @StringRes
    public int titleResId;

    /**
     * The latest title value.
     */
    public CharSequence title;

    /**
     * The resource id of the header summary. When non-zero it takes precedence over the
     * {@link #summary} value.
     */
    @StringRes
    public int summaryResId;

    /**
     * The latest summary value.
     */
    public CharSequence summary;

    /**
     * Resource ID of an optional icon for this header.
     */
    @DrawableRes
    public int iconResId;

    /**
     * Not read or written by the parcel code below, so it does not survive parceling.
     */
    @DrawableRes
    public int dividerResId;

    /**
     * Key identifying this header, such as the class name of the fragment it opens.
     */
    public String key;

    public Bundle args;

    public Intent intent;

    public Bundle extras;


    /**
     * When set to true, the header view is not clickable.
     */
    public boolean disabled;

    /**
     * The listener is not parceled and must be set again after restore.
     */
    private OnHeaderClickListener listener;

    public CustomHeader() {
    }

    CustomHeader(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Creates the view for this header and binds it to the header.
     *
     * @param inflater The inflater to use to inflate the view.
     * @param parent   The parent ViewGroup to insert the view inside of.
     * @return The view used to compose this header.
     */
    @NonNull
    @CallSuper
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        final SdkHeaderView view = (SdkHeaderView) inflater
                .inflate(getLayoutResId(), parent, false);
        view.bindHeader(this);
        // A disabled header gets no click listener, so onClick never runs for it.
        if (disabled) {
            view.setClickable(false);
        } else {
            view.setOnClickListener(this);
        }
        return view;
    }


    /**
     * Returns the current OnHeaderClickListener for this Item.
     *
     * @return OnHeaderClickListener instance.
     */
    public OnHeaderClickListener getListener() {
        return listener;
    }

    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.awsdk_header_view;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the summary for this header. The summary is the string resource
     * or the latest value as a fallback. May be null.
     *
     * @param res The resources object used to retrieve the string.
     * @return The summary for the header.
     */
    @Nullable
    public CharSequence getSummary(@NonNull Resources res) {
        return (summaryResId != 0) ? res.getText(summaryResId) : summary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        CustomHeader header = (CustomHeader) o;

        // Equality covers ids, texts, key and intent; args, extras, disabled and listener are left
        // out, matching hashCode.
        return titleResId == header.titleResId && summaryResId == header.summaryResId && iconResId == header.iconResId && ObjectUtils.equal(title, header.title) && ObjectUtils.equal(summary, header.summary) && ObjectUtils.equal(key, header.key) && ObjectUtils.equal(intent, header.intent);
    }

    /**
     * Returns the title for this header. The title is the string resource
     * or the latest title value as a fallback. May be null.
     *
     * @param res The resources object used to retrieve the string.
     * @return The title for the header.
     */
    @Nullable
    public CharSequence getTitle(@NonNull Resources res) {
        return (titleResId != 0) ? res.getText(titleResId) : title;
    }

    /**
     * Restore this object from a {@link Parcel}.
     *
     * @param in The parcel to reload this object from.
     */
    public void readFromParcel(Parcel in) {
        // Field order must match writeToParcel exactly; subclasses read their own fields after
        // this call.
        titleResId = in.readInt();
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        summaryResId = in.readInt();
        summary = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

        iconResId = in.readInt();
        key = in.readString();
        args = in.readBundle();
        // A leading int flag tells whether an intent follows: 1 means present and 0 means null.
        if (in.readInt() != 0)
            intent = Intent.CREATOR.createFromParcel(in);
        extras = in.readBundle();
    }

    /**
     * Sets the current OnHeaderClickListener of this Item.
     *
     * @param listener Item Selection listener called when this Item clicked.
     */
    public void setListener(final @Nullable OnHeaderClickListener listener) {
        this.listener = listener;
    }


    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal headers hash the same.
        return ObjectUtils.hash(titleResId, summaryResId, iconResId, title, summary, key, intent);
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onHeaderClick(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change in order or fields here must be made in readFromParcel too, and in the
        // readers of subclasses.
        dest.writeInt(titleResId);
        TextUtils.writeToParcel(title, dest, flags);
        dest.writeInt(summaryResId);
        TextUtils.writeToParcel(summary, dest, flags);
        dest.writeInt(iconResId);
        dest.writeString(key);
        dest.writeBundle(args);
        if (intent != null) {
            dest.writeInt(1);
            intent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeBundle(extras);
    }


    /**
     * Notified when a header is clicked.
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(@NonNull CustomHeader item);
    }
}
