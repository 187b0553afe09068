/*
 * Shows the account settings page: a list of account details plus buttons to check for updates and
 * to remove the account. onViewCreated builds the rows from SDKDataModelImpl and hands them to
 * AccountAdapter, with this fragment as the row click listener; onClick maps a click back to its
 * row by layout position. Button taps go to AccountSettingsPresenter, which reports back through
 * showProgress and showMessage. The resumed flag, true between onResume and onPause, gates the
 * confirmation dialog, the progress dialog and the Snackbar so they only appear while the fragment
 * is in the foreground.
 */
package com.lanrilor.login.ui.settings.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.core.R;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.SdkSessionFacade;
import com.lanrilor.login.ui.settings.TitleProvider;
import com.lanrilor.login.ui.settings.support.SupportSettingsBottomSheet;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.simplifiedenrollment.views.AWPreferenceProgressButton;
import com.lanrilor.util.DeviceUtil;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsFragment extends Fragment implements TitleProvider, View.OnClickListener, AccountSettingsView
{

    private boolean resumed;

    /**
     * Created along with the fragment object. Because the instance is retained (see onCreateView),
     * the presenter and its pending callbacks stay tied to this same object across configuration
     * changes.
     */
    private final AccountSettingsPresenter presenter = new AccountSettingsPresenter(this);

    private AWPreferenceProgressButton checkUpdatesButton;

    private AWPreferenceProgressButton removeAccountButton;

    private RecyclerView recyclerView;

    private TextView titleView;
    /**
     * This is the same list the adapter shows, so in onClick a row's layout position indexes it
     * directly.
     */
    private List<Pair<String, String>> accountItems;


    private void onCheckUpdatesClicked( View view )
    {
        // The spinner is cleared in showMessage, which the presenter calls on both the success and
        // the failure paths of refreshConfig.
        checkUpdatesButton.setProgressing(true);
        presenter.refreshConfig();
    }

    private void onRemoveAccountClicked( View view )
    {
        confirmRemoveAccount();
    }

    /**
     * Returns six rows in display order: server, group, management, common id, then helpdesk and
     * change SSO password. The last two have empty descriptions, so the adapter hides their second
     * line. onClick recognises them by title.
     */
    private List<Pair<String, String>> buildAccountItems()
    {
        List<Pair<String, String>> res = new ArrayList<>(4);
        SDKDataModel sdkDataModel = new SDKDataModelImpl();
        res.add(new Pair<>(getString(R.string.awsdk_server), sdkDataModel.getServerUrl()));
        res.add(new Pair<>(getString(R.string.awsdk_group), sdkDataModel.getGroupId()));
        // getManagedBy supplies a string resource id, and the resolved text is shown rather than a
        // raw value.
        res.add(new Pair<>(getString(R.string.awsdk_management), getString(sdkDataModel.getManagedBy().getResourceId())));
        res.add(new Pair<>(getString(R.string.awsdk_common_id), sdkDataModel.getCommonId()));

        res.add(new Pair<>(getString(R.string.awsdk_helpdesk), ""));
        res.add(new Pair<>(getString(R.string.awsdk_change_sso_password), ""));

        return res;
    }

    /**
     * Nothing happens unless the fragment is resumed, so a tap that arrives after onPause is
     * dropped. Remove goes on to onRemoveConfirmed, and Cancel only dismisses the dialog.
     */
    private void confirmRemoveAccount()
    {
        if (resumed)
        {
            LoginDialogs.showErrorDialogWithListeners(getString(R.string.awsdk_remove_account_tittle),
                    getString(R.string.awsdk_remove_account_message),
                    getActivity(),
                    (dialog, which) ->
                    {
                        onRemoveConfirmed(dialog, which);
                    },
                    getString(R.string.awsdk_remove),
                    (dialog, which) ->
                    {
                        dialog.dismiss();
                    },
                    getString(R.string.awsdk_cancel),
                    false
            );
        }
    }


    private void setupViews( View view )
    {

        checkUpdatesButton = (AWPreferenceProgressButton) view.findViewById(R.id.check_updates_btn);
        removeAccountButton = (AWPreferenceProgressButton) view.findViewById(R.id.remove_account_btn);

        recyclerView = (RecyclerView) view.findViewById(R.id.account_settings_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        accountItems = buildAccountItems();
        recyclerView.setAdapter(new AccountAdapter(accountItems, this));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.settings_header_divider);
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        checkUpdatesButton.setOnClickListener(v -> onCheckUpdatesClicked(v));
        removeAccountButton.setOnClickListener(v -> onRemoveAccountClicked(v));

        // Only on the TABLET9 device type does this page show its own title bar, filled from
        // getTitleRes.
        if ((DeviceUtil.getDeviceType(getContext()).equals(DeviceUtil.DeviceType.TABLET9)))
        {
            FrameLayout frameLayout = view.findViewById(R.id.fragment_title);
            frameLayout.setVisibility(View.VISIBLE);
            titleView = view.findViewById(android.R.id.title);
            titleView.setText(getTitleRes());
        }
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which)
    {
        // The dialog is dismissed before the presenter starts the wipe, which then opens the
        // progress dialog.
        dialog.dismiss();
        presenter.deleteAccount();
    }

    @Override
    public void showMessage( @StringRes int res )
    {
        if (resumed && getView() != null)
        {
            Snackbar.make(getView(), res, Snackbar.LENGTH_LONG).show();
        }

        // Progress is cleared even when the message could not be shown, so the buttons stop
        // spinning either way.
        checkUpdatesButton.setProgressing(false);
        removeAccountButton.setProgressing(false);
    }

    @Override
    public void showProgress()
    {
        if (resumed)
        {
            Resources.Theme theme = getActivity().getTheme();

            TypedValue value = new TypedValue();
            ProgressDialog progressDialog;
            // The SDK dialog theme is used only when the current theme defines
            // awsdkApplicationColorPrimary. Otherwise the platform's default dialog style applies.
            if (theme.resolveAttribute(R.attr.awsdkApplicationColorPrimary, value, true))
            {
                progressDialog = new ProgressDialog(getContext(), R.style.SimplifiedEnrollmentDialogTheme);
            }
            else
            {
                progressDialog = new ProgressDialog(getContext());
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(
                    getString(R.string.awsdk_remove_account_progress_message));
            // The dialog can't be dismissed with back or an outside touch while the account is
            // being removed.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }


    @Override
    public void onClick( View view)
    {
        // getChildLayoutPosition gives the clicked row's index into accountItems. Its title is
        // compared with the same string resources buildAccountItems used, so the match survives
        // text changes. Example: a click on the fifth row (index 4) reads the helpdesk pair and
        // opens the support bottom sheet.
        if(getString(R.string.awsdk_helpdesk).equals(accountItems.get(recyclerView.getChildLayoutPosition(view)).first)){
            new SupportSettingsBottomSheet().show(getChildFragmentManager(), SupportSettingsBottomSheet.class.getName());
        }

        if(getString(R.string.awsdk_change_sso_password).equals(accountItems.get(recyclerView.getChildLayoutPosition(view)).first)){
            new SdkSessionFacade(getContext()).updateContext(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        // Retaining the instance keeps resumed, the presenter and the item list on one object
        // across activity recreation. Views are still rebuilt in onViewCreated.
        setRetainInstance(true);
        return inflater.inflate(R.layout.awsdk_account_settings, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    @StringRes
    public int getTitleRes()
    {
        return R.string.awsdk_account_setting;
    }


}
