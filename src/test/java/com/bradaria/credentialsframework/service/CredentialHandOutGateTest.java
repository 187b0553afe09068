package com.bradaria.credentialsframework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.provider.CredentialsProvider;
import com.lanrilor.sdk.p2p.CallerVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three ways credentials leave the app (the bound security-provider service, the agent's
 * fetch/configure service and the credentials provider) first check that the calling app is one
 * the device trusts. A caller whose signature is on no trusted list gets nothing: no binder, no
 * rows, no key store, no password, nothing written, nothing launched. (The trusted lists are
 * hidden strings in this build, so every caller, the app itself included, stands here.)
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialHandOutGateTest {

    private Application app;

    @Before
    public void signedCaller() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CallerVerifier.reset();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x07})};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(android.os.Process.myUid(), app.getPackageName());
    }

    @Test
    public void anUntrustedCallerGetsNoBinderNoCredentialsAndLaunchesNothing() throws Exception {
        assertNull(Robolectric.setupService(SecurityProviderAIDLService.class).onBind(
                new Intent(app, SecurityProviderAIDLService.class)));

        Intent configure = new Intent(app, AgentCredentialService.class)
                .setAction(AgentCredentialService.ACTION_CONFIGURE_CREDENTIALS);
        Robolectric.buildIntentService(AgentCredentialService.class, configure).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedActivity());

        String authority = "com.bradaria.credentialsframework.provider";
        CredentialsProvider provider = Robolectric.setupContentProvider(CredentialsProvider.class, authority);
        Uri base = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        assertNull(provider.query(Uri.withAppendedPath(base, "cred_path"), null, null, null, null));
        assertNull(provider.query(Uri.withAppendedPath(base, "key_store_pwd"), null, null, null, null));
        ContentValues row = new ContentValues();
        row.put("cert_name", "CN=Someone");
        assertNull(provider.insert(Uri.withAppendedPath(base, "cred_path"), row));
        assertEquals(0, provider.delete(Uri.withAppendedPath(base, "cred_path_delete"), null, null));
        assertNull(provider.openFile(CredentialsProvider.Companion.buildKeyStoreUri(KeyStoreType.AUTHENTICATION).build(), "r"));
    }

    @Test
    public void anUntrustedCallerOfAnAlreadyBoundBinderGetsNothing() {
        // The system hands out a binder it already holds without asking onBind again.
        SecurityProviderAIDLService service = Robolectric.setupService(SecurityProviderAIDLService.class);
        assertThrows(SecurityException.class, () -> service.binder.listProviders());
    }
}
