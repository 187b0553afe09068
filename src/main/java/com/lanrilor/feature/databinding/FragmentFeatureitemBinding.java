package com.lanrilor.feature.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrilor.feature.R;

/**
 * View binding of layout fragment_featureitem: one row of the feature list.
 */
public final class FragmentFeatureitemBinding {

    private final View rootView;
    public final TextView channel;
    public final CheckBox enabledCheck;
    public final TextView summary;

    private FragmentFeatureitemBinding(View rootView, TextView channel, CheckBox enabledCheck,
                                       TextView summary) {
        this.rootView = rootView;
        this.channel = channel;
        this.enabledCheck = enabledCheck;
        this.summary = summary;
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentFeatureitemBinding bind(View rootView) {
        TextView channel = rootView.findViewById(R.id.channel);
        CheckBox enabledCheck = rootView.findViewById(R.id.enabled_check);
        TextView summary = rootView.findViewById(R.id.summary);
        if (channel == null || enabledCheck == null || summary == null) {
            throw new NullPointerException("Missing required view in fragment_featureitem");
        }
        return new FragmentFeatureitemBinding(rootView, channel, enabledCheck, summary);
    }
}
