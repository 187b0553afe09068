/*
 * Shows a settings pane whose install button sends the user to the app store listing of one fixed
 * package. On the TABLET9 device type it also reveals a title bar inside the pane. That title is
 * filled from getTitleRes, the same resource the pane offers through TitleProvider.
 */
package com.lanrilor.login.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.util.DeviceUtil;

public class AvailableAppsFragment extends Fragment implements TitleProvider
{
    private static final String TAG = "AvailableAppSettingDetails";
    private TextView titleView;

    private void openMarketPage(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String packageName = "com.lanrilor.vmworkspace";
        intent.setData(Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle )
    {
        View view = layoutInflater.inflate(R.layout.awsdk_available_apps_setting, viewGroup, false);
        // The title frame is made visible only on TABLET9; on other device types it stays as the
        // layout declares it.
        if ((DeviceUtil.getDeviceType(getContext()).equals(DeviceUtil.DeviceType.TABLET9)))
        {
            FrameLayout titleLayout =  view.findViewById(R.id.fragment_title);
            titleLayout.setVisibility(View.VISIBLE);
            titleView= view.findViewById(android.R.id.title);
            titleView.setText(getTitleRes());
        }
        return view;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        Button installBtn = (Button) view.findViewById(R.id.awsdk_install);
        installBtn.setOnClickListener(v -> openMarketPage(v));

    }

    @Override
    @StringRes
    public int getTitleRes()
    {
        return R.string.awsdk_avaliable_apps;
    }
}
