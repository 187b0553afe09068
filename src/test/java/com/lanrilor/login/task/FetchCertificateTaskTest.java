package com.lanrilor.login.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.crypto.provider.AWSecurityProvider;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.certificate.CertificateFetchDetails;
import com.lanrilor.sdk.certificate.CertificateFetchResponse;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import stubs.console.ConsoleStandIn;

/**
 * The certificate request: the task signs a request for the issuer's certificate with the session
 * key from the data model, the console stand-in issues a PKCS12 for the signed-in user, and the
 * task hands back its key store; a device the console holds no key for gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchCertificateTaskTest {

    private ConsoleStandIn console;
    private SDKDataModel model;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Security.insertProviderAt(new AWSecurityProvider(app), 1); // as the start does
        SDKContextHolder.getInstance().onAppStart(app);
        KoinBootstrap.INSTANCE.startKoin(app);
        console = new ConsoleStandIn().start(0);
        AuthenticationRequest signIn = new AuthenticationRequest(app, new Credentials("user1", "password1".toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "standin");
        signIn.send();
        model = KoinJavaComponent.get(SDKDataModel.class);
        model.setServerUrl(console.getUrl());
        model.setHmacToken(signIn.getResponse().getAuthToken().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopConsole() {
        Security.removeProvider(new AWSecurityProvider(RuntimeEnvironment.getApplication()).getName());
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void theIssuersCertificateForTheSignedInUserComesBackAsAKeyStore() throws Exception {
        CertificateFetchResult result = new FetchCertificateTask(
                new CertificateFetchDetails("cert-1", null, "IssuerA", "inbox-1"), false).fetchCertificate();

        assertEquals(CertificateFetchResult.Status.SUCCESS, result.getStatus());
        KeyStore keyStore = ((CertificateFetchResponse.KeyStoreResponse) result.getCertificateFetchResponse()).getKeyStore();
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
        assertTrue(certificate.getSubjectX500Principal().getName(), certificate.getSubjectX500Principal().getName().contains("CN=user1"));
        assertTrue(console.getRequests().contains("POST /deviceservices/awmdmsdk/v3/certificateservice/requestcertificate/certificateissuer/IssuerA"));
    }

    @Test
    public void aDeviceTheConsoleHoldsNoKeyForGetsNoCertificate() {
        console.getDevices().values().iterator().next().hmacKey = null;
        CertificateFetchResult result = new FetchCertificateTask(
                new CertificateFetchDetails("cert-1", null, "IssuerA", "inbox-1"), false).fetchCertificate();
        assertEquals(CertificateFetchResult.Status.FAILURE, result.getStatus());
    }
}
