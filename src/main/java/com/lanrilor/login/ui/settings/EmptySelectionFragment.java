/*
 * A placeholder pane that only inflates a fixed layout and holds no state or listeners. The view
 * is not attached to the container here, which leaves that to the fragment manager.
 */
package com.lanrilor.login.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;

public class EmptySelectionFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.awsdk_settings_empty_selection, container, false);
        return view;
    }
}
