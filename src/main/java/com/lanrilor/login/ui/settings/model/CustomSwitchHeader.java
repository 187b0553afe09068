/*
 * A header whose row holds a switch. It inflates a switch layout and keeps that view so a click
 * can flip the switch. It picks its summary from onTextResId or offTextResId according to checked.
 * createView must run before performToggle or onClick, because switchView is set only there. Its
 * three extra fields follow the base fields in the parcel.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.views.SdkHeaderSwitchView;

public class CustomSwitchHeader extends CustomHeader {

    /**
     * Used to make instances from a Parcel.
     */
    public static final Parcelable.Creator<CustomSwitchHeader> CREATOR =
            new Parcelable.Creator<CustomSwitchHeader>() {
                @Override
                public CustomSwitchHeader createFromParcel(Parcel in) {
                    return new CustomSwitchHeader(in);
                }

                @Override
                public CustomSwitchHeader[] newArray(int size) {
                    return new CustomSwitchHeader[size];
                }
            };

    /**
     * The resource id of the header summary when the switch is turned off.
     */
    @StringRes
    public int offTextResId;

    /**
     * The resource id of the header summary when the switch is turned on.
     */
    @StringRes
    public int onTextResId;

    /**
     * Whether the switch is turned on.
     */
    public boolean checked;

    private SdkHeaderSwitchView switchView;

    public CustomSwitchHeader() {
    }

    CustomSwitchHeader(Parcel in) {
        readFromParcel(in);
    }

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        // The base inflates getLayoutResId(), which is overridden here to the switch layout. The
        // cast holds as long as that layout's root is an SdkHeaderSwitchView.
        switchView = (SdkHeaderSwitchView) super.createView(inflater, parent);
        return switchView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.awsdk_header_switch_view;
    }

    @Override
    public CharSequence getSummary(@NonNull Resources res) {
        // With neither resource set, the switch state has no effect on the summary.
        if (onTextResId == 0 && offTextResId == 0)
            return super.getSummary(res);

        if (checked) {
            // When checked but only offTextResId is set, the base summary is shown, because an
            // onTextResId of 0 never overrides it.
            return onTextResId != 0 ? res.getString(onTextResId) : super.getSummary(res);
        }

        return offTextResId != 0 ? res.getString(offTextResId) : super.getSummary(res);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        offTextResId = in.readInt();
        onTextResId = in.readInt();
        // checked is stored as 1 or 0, to match writeToParcel.
        checked = in.readInt() == 1;
    }

    public void performToggle() {
        switchView.toggleSwitch();
    }

    @Override
    public void onClick(View v) {
        // The switch flips before the base notifies the click listener.
        performToggle();
        super.onClick(v);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(offTextResId);
        dest.writeInt(onTextResId);
        dest.writeInt(checked ? 1 : 0);
    }

}
