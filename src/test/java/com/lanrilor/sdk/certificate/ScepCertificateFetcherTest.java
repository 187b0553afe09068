package com.lanrilor.sdk.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyStore;
import java.security.Security;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.crypto.provider.AWSecurityProvider;
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentDataModel;
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentHelper;
import com.lanrilor.sdk.context.SDKContextHolder;

import standin.scep.ScepCaServer;

/**
 * A successful SCEP enrollment becomes a success result whose key store, the one that is stored,
 * holds the issued key and certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanrilor.sdk.certificate.scep") // the SWIG stand-in, as in SCEPEnrollmentHelperTest
public class ScepCertificateFetcherTest {

    @Before
    public void start() {
        SDKContextHolder.resetInstance();
        Security.insertProviderAt(new AWSecurityProvider(RuntimeEnvironment.getApplication()), 1); // as the start does
        KoinBootstrap.INSTANCE.startKoin(RuntimeEnvironment.getApplication());
        SDKContextHolder.getInstance().setPayload(RuntimeEnvironment.getApplication(), "passcode-1".getBytes());
    }

    @After
    public void stop() {
        Security.removeProvider(new AWSecurityProvider(RuntimeEnvironment.getApplication()).getName());
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void enrolledKeyStoreKeepsTheIssuedKey() throws Exception {
        try (ScepCaServer ca = new ScepCaServer("challenge-1", 0)) {
            SCEPEnrollmentHelper helper = new SCEPEnrollmentHelper();
            helper.enroll(new SCEPEnrollmentDataModel.Builder(ca.getUrl(), "challenge-1", "CN=device-1").build(),
                    "p12-secret".toCharArray());

            CertificateFetchResult result = new ScepCertificateFetcher().resolveEnrollmentStatus("scep-1", helper);

            assertEquals(CertificateFetchResult.Status.SUCCESS, result.getStatus());
            KeyStore keyStore = ((CertificateFetchResponse.KeyStoreResponse) result.getCertificateFetchResponse()).getKeyStore();
            assertEquals(1, keyStore.size());
            assertTrue(keyStore.isKeyEntry(keyStore.aliases().nextElement()));
        }
    }
}
