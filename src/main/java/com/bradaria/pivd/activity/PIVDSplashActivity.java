/*
 * Routing runs on every resume that has a valid session, so coming back from an activation or the
 * PIN screen checks the enrolled provider again. The provider list calls back with a number, and
 * most choices open an activation screen that carries the forwarded launch data. The YubiKey
 * choice instead comes back through onActivityResult, which records the enrolment before moving
 * on.
 */
package com.bradaria.pivd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.yubikey.YubikeyCertManager;

import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.ProviderSelectFragment;
import com.bradaria.pivd.task.PostActivationTask;
import com.lanrilor.login.SDKBaseActivity;

/**
 * The launcher and the share target for PDFs and activation links. Once the SDK login guard has a
 * valid session it routes: no provider enrolled → the provider list, an enrolled provider without
 * an app PIN → {@link SetPinOnUpgradeActivity}, otherwise → {@link CredentialsListActivity}. A
 * shared PDF or a {@code vmwarepivd:} link is handed on to the next screen.
 */
public class PIVDSplashActivity extends SDKBaseActivity implements ProviderSelectFragment.ProviderSelectListener {

    /**
     * Request code that onActivityResult matches to recognise the YubiKey fetch result.
     */
    private static final int REQUEST_YUBIKEY_FETCH = 1061;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_fragment);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSessionValid()) {
            route();
        }
    }

    private void route() {
        AppUtil appUtil = AppUtil.getInstance(this);
        int provider = appUtil.getProviderEnrolled();
        if (provider == 0) {
            // The list is added only when the container is empty, since route runs on each resume
            // and would otherwise stack provider lists.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, ProviderSelectFragment.newInstance())
                        .commit();
            }
            return;
        }
        // Provider 6, the value recorded after a YubiKey fetch, skips the PIN check. For example,
        // provider 3 with no stored PIN goes to SetPinOnUpgradeActivity, while provider 6 with
        // none goes to the credentials list.
        Class<?> next = provider != 6 && TextUtils.isEmpty(appUtil.getStoredPin())
                ? SetPinOnUpgradeActivity.class : CredentialsListActivity.class;
        startActivity(forward(new Intent(this, next)));
        // Finishing takes the splash off the stack, so Back from the next screen does not come
        // here.
        finish();
    }

    /**
     * Copies a shared document or an opened link of the launching intent onto the next screen's.
     */
    private Intent forward(Intent next) {
        Intent launch = getIntent();
        // A plain launcher intent has none of these, so nothing is copied. The explicit component
        // of next is kept, so copying the action does not change which screen opens.
        if (launch.getData() != null || launch.getType() != null || launch.getExtras() != null) {
            next.setAction(launch.getAction());
            next.setDataAndType(launch.getData(), launch.getType());
            if (launch.getExtras() != null) {
                // putExtras merges, so a launch extra with the same key replaces one already set
                // on next, such as the Lanrilor flag.
                next.putExtras(launch.getExtras());
            }
        }
        return next;
    }

    @Override
    public void onProviderSelected(int provider) {
        Intent intent;
        switch (provider) {
            case 1:
                intent = new Intent(this, EntrustActivationActivity.class);
                break;
            case 2:
                intent = new Intent(this, MideriaActivationActivity.class);
                break;
            case 3:
                intent = new Intent(this, PureBredActivationActivity.class);
                break;
            case 4:
            // Both choices open the same activation screen, and the flag is true only for 5.
            case 5:
                intent = new Intent(this, XtecLanriLorActivationActivity.class)
                        .putExtra(XtecLanriLorActivationActivity.EXTRA_IS_LANRILOR, provider == 5);
                break;
            case 6:
                // Returns without forwarding; onActivityResult forwards once the fetch succeeds.
                startActivityForResult(YubikeyCertManager.INSTANCE.createFetchIntent(this), REQUEST_YUBIKEY_FETCH);
                return;
            default:
                return;
        }
        startActivity(forward(intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed fetch leaves the provider list showing. On success the provider is
        // recorded before leaving, so a later route goes straight to the credentials list.
        if (requestCode == REQUEST_YUBIKEY_FETCH && resultCode == RESULT_OK) {
            YubikeyCertManager.INSTANCE.importCertificates(getApplicationContext(), data);
            AppUtil.getInstance(this).setProviderEnrolled(6);
            CredentialsHelper.setDcActivated(true);
            PostActivationTask.run(getApplicationContext());
            startActivity(forward(new Intent(this, CredentialsListActivity.class)));
            finish();
        }
    }
}
