/*
 * Builds the settings header list as one category view, titled with the account string, that holds
 * two headers whose keys are fragment class names. The first header shows the stored username with
 * a username icon. The second has a fixed available-apps title and icon. The returned list always
 * has exactly one element.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.AvailableAppsFragment;
import com.lanrilor.login.ui.settings.account.AccountSettingsFragment;
import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;

import java.util.ArrayList;
import java.util.List;

public class SettingsHeaderFactory {

    @NonNull
    public static List<SdkHeaderCategoryView> createHeaders(@NonNull Context context) {
        List<SdkHeaderCategoryView> headerList = new ArrayList<>(1);
        // geting the categorey view for workspace one header header
        SdkHeaderCategoryView view = new SdkHeaderCategoryView(context);
        view.setBottomShadowVisibility(true);
        view.setTopShadowVisibility(false);
        // setting the title of workspace one header
        view.setTitle(R.string.awsdk_workspace_one_account);
        List<CustomHeader> customHeaderList = new ArrayList<>(2);
        // geting the Headers
        CustomHeader header = new CustomHeader();
        // Displaying the username of the user
        SDKDataModel sdkDataModel = new SDKDataModelImpl(context);
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the not-available
        // string.
        header.title = TextUtils.isEmpty(sdkDataModel.getUsername()) ? context.getString(R.string.awsdk_info_not_available) :
                sdkDataModel.getUsername();

        //Setting the username icon
        header.iconResId = R.drawable.awsdk_username;
        header.key = AccountSettingsFragment.class.getName();
        customHeaderList.add(header);

        //Display available apps option
        header = new CustomHeader();
        // Sets a resource id rather than text. Because the id is non-zero, getTitle resolves it
        // against the Resources it is given in preference to title.
        header.titleResId = R.string.awsdk_avaliable_apps;
        header.iconResId = R.drawable.awsdk_ic_all_apps_color;
        header.key = AvailableAppsFragment.class.getName();
        customHeaderList.add(header);

        view.setCustomHeadersList(customHeaderList);
        headerList.add(view);
        return headerList;
    }
}
