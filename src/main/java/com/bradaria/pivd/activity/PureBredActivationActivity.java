package com.bradaria.pivd.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.fragment.PureBredActivationFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;
import com.bradaria.pivd.task.PostActivationTask;
import com.lanrilor.util.ArrayUtils;

/**
 * Hosts the Purebred activation: the fragment imports the certificates the Purebred app shares
 * and then shows the PIN screen, whose result completes the activation here.
 */
public class PureBredActivationActivity extends SingleFragmentActivity implements SetPinFragment.SetPinListener {

    @Override
    protected Fragment createFragment() {
        return PureBredActivationFragment.newInstance();
    }

    @Override
    public void onPinEntered(char[] pin) {
        if (ArrayUtils.isEmptyChars(pin)) {
            CredentialsHelper.clearDerivedCredentials();
            return;
        }
        CredentialsHelper.syncThumbprints();
        CredentialsHelper.setDcActivated(true);
        PostActivationTask.run(getApplicationContext());
        AppUtil.getInstance(this).setProviderEnrolled(3);
        Intent intent = new Intent(this, CredentialsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
